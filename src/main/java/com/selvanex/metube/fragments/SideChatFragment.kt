/*
 * Side panel showing live or replayed chat for the media that is playing, with an input row for
 * writing messages. On each media item change it opens a chat source through ChatStateViewModel,
 * picks Live or Replay from the source's type and binds the title and continuation. Live chat is
 * collected from position 0 straight away. Replay chat is collected from the position reported by
 * onProgress, and seeks update the shared ReplayState. Player listening runs from onResume to
 * onPause, and onPause also stops the source, cancels the job and empties the list. Messages are
 * prepended into a PagingAdapter shown in a reversed layout.
 */
package com.selvanex.metube.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.recyclerview.widget.LinearLayoutManager

import app.App

import auth.AccountRepository

import bindings.bindAccountIcon

import com.selvanex.metube.R
import com.selvanex.metube.view.DividerDecoration
import com.selvanex.metube.view.FollowLatestScrollListener
import com.selvanex.metube.view.layout.HorizontalLayout

import databinding.FragmentSideChatBinding

import dialogs.ChatMessageDialog
import dialogs.LoginDialog
import dialogs.MessageBinder

import extensions.bringToFront

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

import listeners.HorizontalLayoutListener

import media.PlayingItem

import models.ChatInfo
import models.ChatInputListener
import models.ChatMessage
import models.ChatMode

import org.koin.android.ext.android.inject

import paging.LoadStateListener
import paging.PagingAdapter

import player.PlayerListener
import player.PlayerManager

import utils.repeatOnResumed
import utils.repeatOnStarted

import viewmodels.ChatClient
import viewmodels.ChatSource
import viewmodels.ChatStateViewModel
import viewmodels.ReplayChatSource
import viewmodels.ReplayState

class SideChatFragment : Fragment(), PlayerListener, LoadStateListener, ChatInputListener, View.OnClickListener, HorizontalLayoutListener {

    private lateinit var binding: FragmentSideChatBinding
    private val accountRepository by inject<AccountRepository>()
    private val chatStateViewModel by inject<ChatStateViewModel>()
    private val replayState by inject<ReplayState>()
    private val messageAdapter = PagingAdapter(inputListener = this)
    private val playerProvider by inject<PlayerManager>()
    /**
     * Starts as None, so onPositionChanged and onProgress do nothing until a media item change has
     * opened a replay source.
     */
    private var chatMode: ChatMode = ChatMode.None
    private var pendingCount = 0

    private var layoutManager: LinearLayoutManager? = null
    private var chatSource: ChatSource? = null
    private var loadJob: Job? = null

    val player: PlayerManager
    get() = playerProvider

    init {
        messageAdapter.binders.register(ChatMessage::class.java, MessageBinder(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSideChatBinding.inflate(inflater)
        binding.list.adapter = messageAdapter.withLoadStateFooter()
        binding.list.addItemDecoration(
            DividerDecoration(context)
        )

        binding.list.addOnScrollListener(
            FollowLatestScrollListener(this, 2)
        )

        // With reverseLayout, position 0 is drawn at the bottom and stackFromEnd keeps rows
        // against it, so rows prepended at index 0 appear at the bottom and older ones move up.
        layoutManager = LinearLayoutManager(context).apply {
            reverseLayout = true
            stackFromEnd = true
        }

        binding.list.layoutManager = layoutManager
        binding.layoutInput.input.isIgnoreTouchEvent = true
        binding.layoutInput.input.hint = getString(R.string.create_message)
        // The input row works as a button: onClick chooses between the login dialog, the message
        // dialog and a status toast.
        binding.layoutInput.root.setOnClickListener(this)
        binding.layoutButton.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        bindAccountIcon(accountRepository.account, viewLifecycleOwner, binding.layoutInput.account)
        // The fragment must have been added with a tag, or the non-null assertion throws.
        bringToFront(parentFragmentManager, tag!!)
        // The layout listener is attached only when the container's parent is a HorizontalLayout.
        val parent = container?.parent
        if (parent is HorizontalLayout) {
            parent.setListener(this)
        }
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        player.removeListener(this)
        chatSource?.stop()
        loadJob?.cancel()
        // After a pause the list stays empty until a later player callback starts a new load,
        // since onResume only registers the listener.
        messageAdapter.clear()
    }

    override fun onResume() {
        super.onResume()
        player.addListener(this)
    }

    override fun onClick(v: View) {
        // With no token a login dialog opens. With a token and an empty status message the message
        // dialog opens; otherwise the status message is shown as a toast.
        val token = accountRepository.account.value?.accessToken
        if (token.isNullOrEmpty()) {
            LoginDialog().open(null)
        } else {
            if (chatStateViewModel.statusMessage.isNullOrEmpty()) {
                ChatMessageDialog().show(childFragmentManager, null)
            } else {
                Toast.makeText(requireContext(), chatStateViewModel.statusMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }


    override fun onPositionChanged(position: Long) {
        // In replay mode each position change is written to the shared ReplayState, and the offset
        // is reset to 0.
        if (chatMode == ChatMode.Replay) {
            replayState.position = position
            replayState.offset = 0L
        }
    }

    override fun onProgress(status: Int, position: Long) {
        // Only progress status 1 in replay mode restarts collection from the reported position,
        // after clearing the list and cancelling the previous job.
        if (status == 1 && chatMode == ChatMode.Replay) {
            messageAdapter.clear()
            loadJob?.cancel()
            loadJob = repeatOnResumed(this) {
                observeMessages(position)
            }
        }
    }

    override fun onMediaItemChanged(info: PlayingItem) {
        messageAdapter.clear()
        loadJob?.cancel()
        // The whole open-and-bind sequence runs inside the job, so the next media change or a
        // pause cancels the previous chat's work.
        loadJob = repeatOnStarted(this) {
            chatSource = chatStateViewModel.openChat(info)
            // Any source other than ReplayChatSource is treated as live chat.
            chatMode = if (chatSource is ReplayChatSource) ChatMode.Replay else ChatMode.Live
            bindChatInfo(chatStateViewModel.loadChat(info))
            // Live chat starts collecting at 0 in a coroutine launched in this job's scope and
            // kept on chatSource.job; replay waits for onProgress.
            if (chatMode == ChatMode.Live) chatSource?.job = launch { observeMessages(0) }
        }
    }

    suspend fun observeMessages(position: Long) {
        messageAdapter.clear()
        // chatSource must already be set and must be a ChatClient, or the assertion or the cast
        // throws.
        val flow = (chatSource!! as ChatClient).messagesFrom(position)
        // Flow errors are handed to the adapter's error display, and each collected batch is
        // prepended.
        flow.catch { error ->
            messageAdapter.showError(error)
        }.collect { data ->
            messageAdapter.prepend(items = data)
        }
    }

    fun bindChatInfo(chatInfo: ChatInfo) {
        binding.title.text = chatInfo.title
        (chatSource!! as ChatClient).setContinuation(chatInfo.continuation)
    }

    override fun onRetry(t: Throwable) {
        // Retry only re-registers the player listener; any reload depends on the player callbacks
        // that arrive afterwards.
        player.removeListener(this)
        player.addListener(this)
    }

    override fun onPlayerReady() {}
    override fun onLoading() {}
    override fun onIdle() {}
    override fun onException(t: Exception) {}
    override fun onCues(cues: CueGroup) {}
    override fun onErrorMessage(errorResId: Int, errorMsg: String) {}

    override fun onDurationChanged(duration: Long) {}
    override fun onPlayWhenReadyChanged(state: Int, playWhenReady: Boolean) {}
    override fun onTracksChanged(tracks: Tracks) {}
    override fun onVideoSizeChanged(videoSize: VideoSize) {}
    override fun getRetryLabel(t: Throwable): String {
        // The label comes from the application context, so it does not depend on this fragment
        // being attached.
        return App.getContext().getString(R.string.retry)
    }
}
