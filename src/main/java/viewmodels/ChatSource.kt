/*
 * Chat sources that turn Site.messages into a flow of newly added messages. ChatClient passes each
 * growth through. ReplayChatSource combines the messages with ReplayState positions and keeps only
 * messages timed at or before the position plus offset. Without a continuation, both return an
 * empty flow.
 */
package viewmodels

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import models.ChatMessage
import site.Site

open class ChatSource {
    var job: Job? = null

    fun stop() {
        job?.cancel()
        job = null
    }
}

open class ChatClient : ChatSource() {
    protected var chatId: String? = null

    fun setContinuation(continuation: String?) {
        chatId = continuation
    }

    /**
     * The live client ignores position.
     */
    open fun messagesFrom(position: Long) = chatId?.let { Site.messages(it).additions() } ?: emptyFlow()
}

class ReplayChatSource(private val state: ReplayState) : ChatClient() {

    override fun messagesFrom(position: Long): Flow<List<ChatMessage>> {
        // The replay state is a shared singleton, and each later assignment to positions runs the
        // filter again.
        state.position = position
        state.offset = 0L
        return chatId?.let { id ->
            Site.messages(id).combine(state.positions) { messages, at -> messages.filter { it.time <= at + state.offset } }.additions()
        } ?: emptyFlow()
    }
}

private fun Flow<List<ChatMessage>>.additions() = flow {
    // Counts by list size, so only growth at the end is emitted; a shorter list emits nothing and
    // lowers the count. For sizes 2 then 5, the second emission is the last 3 messages.
    var shown = 0
    collect {
        if (it.size > shown) emit(it.drop(shown))
        shown = it.size
    }
}
