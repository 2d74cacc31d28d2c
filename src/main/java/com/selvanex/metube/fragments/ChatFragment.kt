package com.selvanex.metube.fragments

import adapter.ChatAdapter
import adapter.ChatAdapterCallback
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
import androidx.recyclerview.widget.a0_2
import androidx.recyclerview.widget.y_2
import app.appContext
import base.BottomSheetFragment
import com.selvanex.metube.R
import coroutine.launchDefault
import coroutine.launchMain
import data.ChatSource
import data.ChatViewModel
import data.PlaybackState
import data.ReplayChatSource
import databinding.FragmentChatFooterBinding
import extensions.bindAccountImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import model.ChatListener
import model.ChatMessage
import model.ChatMode
import org.koin.android.ext.android.inject
import player.PlayerListener
import player.PlayerManager
import settings.SettingsViewModel
import ui.ChatInputDialog
import ui.ChatMessageBinder
import ui.LoginDialog
import video.VideoInfo

class ChatFragment : BottomSheetFragment(), PlayerListener, ChatAdapterCallback, ChatListener, View.OnClickListener {

    private val accountViewModel by inject<ChatViewModel>()
    private val settingsViewModel by inject<SettingsViewModel>()
    private val playbackStateHolder by inject<PlaybackState>()
    private val chatAdapter = ChatAdapter(this)
    val playerController by inject<PlayerManager>()

    private lateinit var binding: FragmentChatFooterBinding
    private lateinit var layoutManager: LinearLayoutManager

    private var pendingJob: Job? = null
    private var chatSource: ChatSource? = null
    private var mode = ChatMode.Live
    private var playbackState = 0
    private var toast: Toast? = null

    init {
        chatAdapter.binders.register(ChatMessage::class.java, ChatMessageBinder(this))
    }

    override fun getBottomSheet(): View {
        return binding.bottomSheet
    }

    override fun getCloseButton(): AppCompatImageButton {
        return binding.close
    }

    override fun getRecyclerView(): RecyclerView {
        return binding.recyclerView
    }

    override fun getRootView(): View {
        return binding.root
    }

    suspend fun loadReplay(position: Long) {
        chatAdapter.clear()
        val source = chatSource
        if (source != null) {
            val messages = (source as ReplayChatSource).messagesAt(position)
            if (messages != null) {
                messages
                    .catch { chatAdapter.showError(it) }
                    .collectLatest { chatAdapter.submit(it) }
            }
        }
    }

    override fun onCues(cues: CueGroup) {}

    override fun onRetry(error: Throwable?) {
        playerController.removeListener(this)
        playerController.addListener(this)
    }

    override fun onPlaybackChanged(state: Int, playing: Boolean) {}

    override fun onTracksChanged(tracks: Tracks) {}

    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    override fun getErrorMessage(error: Throwable): String {
        return appContext().getString(R.string.retry)
    }

    override fun onSeekStarted() {}

    override fun onSourceLoaded(source: VideoInfo) {
        chatAdapter.clear()
        pendingJob?.cancel()
        pendingJob = launchMain {
            val chat = accountViewModel.openChat(source)
            mode = if (chat is ReplayChatSource) ChatMode.Replay else ChatMode.Live
            chatSource = chat
        }
    }

    override fun onPositionChanged(position: Long) {}

    override fun onReplayPosition(position: Long) {
        if (mode == ChatMode.Replay) {
            playbackStateHolder.apply {
                this.position = position
                offset = 0L
            }
        }
    }

    override fun onClick(v: View?) {
        val token = settingsViewModel.account.value?.accessToken
        if (token.isNullOrEmpty()) {
            LoginDialog().present(null)
            return
        }

        if (!accountViewModel.message.isNullOrEmpty()) {
            toast?.cancel()
            toast = Toast.makeText(requireContext(), accountViewModel.message, Toast.LENGTH_SHORT)
            toast?.show()
            return
        }

        val fragmentManager = childFragmentManager
        ChatInputDialog().show(fragmentManager, null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentChatFooterBinding.inflate(inflater)

        binding.recyclerView.adapter = chatAdapter.withStateAdapter()
        binding.recyclerView.addItemDecoration(y_2(context))
        binding.recyclerView.addOnScrollListener(a0_2(this, 1))
        layoutManager = LinearLayoutManager(context).also {
            it.reverseLayout = true
            it.stackFromEnd = true
        }
        binding.recyclerView.layoutManager = layoutManager
        binding.footer.message.setIgnoreTouchEvent(true)
        binding.footer.message.hint = getString(R.string.create_message)
        binding.footer.root.setOnClickListener(this)
        binding.jumpToLatest.setOnClickListener {
            binding.recyclerView.scrollToPosition(0)
        }

        bindAccountImage(settingsViewModel.account, viewLifecycleOwner, binding.footer.account)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onPause() {
        super.onPause()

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

    override fun onStreamReady() {}

    override fun onSeekRequested(type: Int, position: Long) {
        if (type == 1 && mode == ChatMode.Replay) {
            chatAdapter.clear()
            pendingJob?.cancel()
            pendingJob = launchDefault {
                loadReplay(position)
            }
        }
    }

    override fun onMessage(type: Int, message: String) {}

    override fun onFailure(e: Exception?) {}

    override fun onCompleted() {}
}
