/*
 * Shows the chat for whatever the player is playing, in a bottom sheet. As a player listener, it
 * opens a chat source through ChatStateViewModel on each media item change and picks Live or
 * Replay mode from the source's type. loadReplay then fills a PagingAdapter by collecting the
 * source's message flow. In Replay mode, a progress event of type 1 reloads the list from the new
 * position. The listener is attached in onResume and detached in onPause, which also cancels the
 * source job and the pending load and clears the list, so chat only updates while the fragment is
 * resumed.
 */
package com.selvanex.metube.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.App
import auth.AccountRepository
import base.BottomSheetFragment
import bindings.bindAccountIcon
import com.selvanex.metube.R
import com.selvanex.metube.view.DividerDecoration
import com.selvanex.metube.view.FollowLatestScrollListener
import coroutine.launchDefault
import coroutine.launchMain
import databinding.FragmentChatFooterBinding
import dialogs.ChatMessageDialog
import dialogs.LoginDialog
import dialogs.MessageBinder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import media.PlayingItem
import models.ChatInputListener
import models.ChatMessage
import models.ChatMode
import org.koin.android.ext.android.inject
import paging.LoadStateListener
import paging.PagingAdapter
import player.PlayerListener
import player.PlayerManager
import viewmodels.ChatClient
import viewmodels.ChatSource
import viewmodels.ChatStateViewModel
import viewmodels.ReplayChatSource
import viewmodels.ReplayState

class ChatFragment : BottomSheetFragment(), PlayerListener, LoadStateListener, ChatInputListener, View.OnClickListener {

    private val chatStateViewModel by inject<ChatStateViewModel>()
    private val accountRepository by inject<AccountRepository>()
    private val replayState by inject<ReplayState>()
    private val chatAdapter = PagingAdapter(inputListener = this)
    val playerController by inject<PlayerManager>()

    private lateinit var binding: FragmentChatFooterBinding
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Holds the latest open or reload coroutine so that a newer media item or seek can cancel it
     * before starting another, which keeps a stale result from overwriting chatSource or the list.
     */
    private var pendingJob: Job? = null
    private var chatSource: ChatSource? = null
    /**
     * Starts as Live and is then set from the chat source's type in onMediaItemChanged;
     * onPositionChanged and onProgress act only in Replay.
     */
    private var mode = ChatMode.Live
    private var playbackState = 0
    /**
     * The last status toast, kept so that a repeated tap replaces it instead of queueing another
     * behind it.
     */
    private var toast: Toast? = null

    init {
        chatAdapter.binders.register(ChatMessage::class.java, MessageBinder(this))
    }

    override val bottomSheet: View
        get() = binding.bottomSheet
    override val closeButton: AppCompatImageButton
        get() = binding.close
    override val recyclerView: RecyclerView
        get() = binding.recyclerView
    override val rootView: View
        get() = binding.root

    /**
     * Clears the list, then collects the flow from messagesFrom(position) with collectLatest and
     * prepends each emitted batch. A failure in the flow is handed to the adapter's error display
     * instead of being thrown. Nothing loads when no chat is open or when messagesFrom returns
     * null.
     */
    suspend fun loadReplay(position: Long) {
        chatAdapter.clear()
        val source = chatSource
        if (source != null) {
            val messages = (source as ChatClient).messagesFrom(position)
            if (messages != null) {
                messages
                    .catch { chatAdapter.showError(it) }
                    .collectLatest { chatAdapter.prepend(items = it) }
            }
        }
    }

    override fun onCues(cues: CueGroup) {}

    /**
     * Retry re-subscribes to the player rather than reloading the chat directly, removing the
     * fragment first before adding it again.
     */
    override fun onRetry(error: Throwable) {
        playerController.removeListener(this)
        playerController.addListener(this)
    }

    override fun onPlayWhenReadyChanged(state: Int, playing: Boolean) {}

    override fun onTracksChanged(tracks: Tracks) {}

    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    override fun getRetryLabel(error: Throwable): String {
        return App.getContext().getString(R.string.retry)
    }

    override fun onLoading() {}

    override fun onMediaItemChanged(source: PlayingItem) {
        // Clears the old item's messages and cancels any open that is still in flight before the
        // new chat is opened.
        chatAdapter.clear()
        pendingJob?.cancel()
        pendingJob = launchMain {
            val chat = chatStateViewModel.openChat(source)
            mode = if (chat is ReplayChatSource) ChatMode.Replay else ChatMode.Live
            chatSource = chat
            // For a live chat, the load starts at position 0 as a child of pendingJob; it is also
            // stored on the source so that onPause can cancel it.
            if (mode == ChatMode.Live) chat.job = launch { loadReplay(0) }
        }
    }

    override fun onDurationChanged(duration: Long) {}

    /**
     * Only in Replay mode, records the player position in the shared ReplayState and resets its
     * offset to zero.
     */
    override fun onPositionChanged(position: Long) {
        if (mode == ChatMode.Replay) {
            replayState.apply {
                this.position = position
                offset = 0L
            }
        }
    }

    override fun onClick(v: View?) {
        // A missing or empty access token sends the user to login before the status message is
        // checked.
        val token = accountRepository.account.value?.accessToken
        if (token.isNullOrEmpty()) {
            LoginDialog().open(null)
            return
        }

        // A non-empty status message from the view model blocks composing and is shown as a toast
        // instead; the previous toast is cancelled first so that repeated taps don't stack them.
        if (!chatStateViewModel.statusMessage.isNullOrEmpty()) {
            toast?.cancel()
            toast = Toast.makeText(requireContext(), chatStateViewModel.statusMessage, Toast.LENGTH_SHORT)
            toast?.show()
            return
        }

        ChatMessageDialog().show(childFragmentManager, null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentChatFooterBinding.inflate(inflater)

        binding.recyclerView.adapter = chatAdapter.withLoadStateFooter()
        binding.recyclerView.addItemDecoration(DividerDecoration(context))
        binding.recyclerView.addOnScrollListener(FollowLatestScrollListener(this, 1))
        // reverseLayout draws adapter position 0 at the bottom, and stackFromEnd anchors a short
        // list there; this is why jump-to-latest scrolls to position 0.
        layoutManager = LinearLayoutManager(context).also {
            it.reverseLayout = true
            it.stackFromEnd = true
        }
        binding.recyclerView.layoutManager = layoutManager
        binding.footer.input.isIgnoreTouchEvent = true
        binding.footer.input.hint = getString(R.string.create_message)
        // Taps anywhere on the footer go to onClick; the input itself is set to ignore touches.
        binding.footer.root.setOnClickListener(this)
        binding.jumpToLatest.setOnClickListener {
            binding.recyclerView.scrollToPosition(0)
        }

        bindAccountIcon(accountRepository.account, viewLifecycleOwner, binding.footer.account)

        // The overridden view properties read binding, so it has to be assigned above before the
        // base class builds the view.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onPause() {
        super.onPause()

        // Detaching here pairs with onResume. With the source job and the pending load cancelled
        // and the list cleared, the list stays empty until a later player callback refills it.
        playerController.removeListener(this)

        chatSource?.let {
            it.job?.cancel()
            it.job = null
        }

        pendingJob?.cancel()
        chatAdapter.clear()
    }

    override fun onResume() {
        super.onResume()
        playerController.addListener(this)
    }

    override fun onPlayerReady() {}

    override fun onProgress(type: Int, position: Long) {
        // Only progress of type 1 in Replay mode reloads. For example, a position of 90000 clears
        // the list, cancels any earlier reload and collects messagesFrom(90000) on the default
        // dispatcher.
        if (type == 1 && mode == ChatMode.Replay) {
            chatAdapter.clear()
            pendingJob?.cancel()
            pendingJob = launchDefault {
                loadReplay(position)
            }
        }
    }

    override fun onErrorMessage(type: Int, message: String) {}

    override fun onException(e: Exception) {}

    override fun onIdle() {}
}
