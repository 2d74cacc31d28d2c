// Stand-in for the video site's server, which can't be had here: answers in process from metube.json
// and keeps what is posted; its sign-in stands in for the site's sign-in service.
package site

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import models.ChatInfo
import models.ChatMessage
import models.CommentInfo
import models.CommentRepliesInfo
import models.QueueEntry
import org.json.JSONObject
import queue.PlayQueue
import java.util.UUID

object Site {
    private val data = JSONObject(javaClass.getResource("/metube.json")!!.readText())
    private val videos = data.objects("videos").associateBy { it.getString("id") }
    private val threads = mutableMapOf<String, MutableList<CommentRepliesInfo>>()
    private val replies = mutableMapOf<String, MutableList<CommentInfo>>()
    private val chats = mutableMapOf<String, MutableStateFlow<List<ChatMessage>>>()
    private val users = mutableMapOf<String, String>()

    private fun JSONObject.objects(name: String) = getJSONArray(name).let { array -> List(array.length()) { array.getJSONObject(it) } }

    private fun user(token: String?) = users[token] ?: throw SecurityException("Not signed in")

    fun signIn(name: String) = UUID.randomUUID().toString().also { users[it] = name }

    fun playQueue() = PlayQueue(data.getString("title"), videos.values.map { QueueEntry(it.getString("id"), it.getString("title")) })

    fun description(videoId: String) = videos.getValue(videoId).getJSONArray("description").let { lines -> List(lines.length()) { lines.getString(it) } }

    @Synchronized
    fun threads(videoId: String): List<CommentRepliesInfo> = threads.getOrPut(videoId) {
        videos.getValue(videoId).objects("comments").mapTo(mutableListOf()) { CommentRepliesInfo(it.getString("author"), it.getString("text"), it.getString("id")) }
    }.toList()

    fun thread(continuation: String) = videos.keys.flatMap { threads(it) }.first { it.continuation == continuation }

    @Synchronized
    fun replies(continuation: String): List<CommentInfo> = replies.getOrPut(continuation) {
        videos.values.flatMap { it.objects("comments") }.first { it.getString("id") == continuation }
            .objects("replies").mapTo(mutableListOf()) { CommentInfo(it.getString("author"), it.getString("text")) }
    }.toList()

    @Synchronized
    fun postThread(videoId: String, token: String?, text: String): CommentRepliesInfo {
        val thread = CommentRepliesInfo(user(token), text, UUID.randomUUID().toString())
        threads(videoId)
        threads.getValue(videoId).add(0, thread)
        replies[thread.continuation] = mutableListOf()
        return thread
    }

    @Synchronized
    fun postReply(continuation: String, token: String?, text: String) = CommentInfo(user(token), text).also {
        replies(continuation)
        replies.getValue(continuation).add(it)
    }

    fun chat(videoId: String) = videos.getValue(videoId).getJSONObject("chat").let {
        val status = it.optString("status").ifEmpty { null }
        ChatInfo(it.getString("title"), videoId.takeIf { status == null }, it.optBoolean("replay"), status)
    }

    @Synchronized
    fun messages(chatId: String) = chats.getOrPut(chatId) {
        MutableStateFlow(videos.getValue(chatId).getJSONObject("chat").objects("messages").map {
            ChatMessage(it.getString("author"), it.getString("text"), it.getLong("time"))
        })
    }

    fun postChat(chatId: String, token: String?, text: String) {
        val author = user(token)
        messages(chatId).update { it + ChatMessage(author, text, 0) }
    }
}
