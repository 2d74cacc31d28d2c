package com.selvanex.metube.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.y_2
import base.BottomSheetFragment
import com.selvanex.metube.R
import comments.CommentAdapter
import coroutine.launchIo
import coroutine.launchMain
import data.CommentViewModel
import databinding.FragmentCommentFooterBinding
import extensions.bindAccountImage
import kotlinx.coroutines.Job
import model.Comment
import model.CommentBinder
import model.CommentThread
import model.OnItemClickListener
import org.koin.android.ext.android.inject
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.core.module.Module
import org.koin.dsl.module
import player.PlayerListener
import player.PlayerManager
import settings.SettingsViewModel
import ui.CommentInputDialog
import ui.LoginDialog
import util.removeFragmentByTag
import video.VideoInfo

class CommentFragment : BottomSheetFragment(), PlayerListener, OnItemClickListener<Comment>, FragmentResultListener,
    View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    private val settingsViewModel by inject<SettingsViewModel>()
    private val commentViewModel: CommentViewModel by viewModels()
    private val commentAdapter = CommentAdapter()
    private val playerController by inject<PlayerManager>()

    private lateinit var binding: FragmentCommentFooterBinding
    private lateinit var modules: Module
    private var pendingJob: Job? = null
    private var parentId: String? = null
    private var selectedThread: Comment? = null

    init {
        commentAdapter.binders.register(Comment::class.java, CommentBinder(this))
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

    override fun onCues(cues: CueGroup) {}

    override fun onPlaybackChanged(state: Int, playing: Boolean) {}

    override fun onTracksChanged(tracks: Tracks) {}

    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    override fun onSeekStarted() {}

    override fun onSourceLoaded(source: VideoInfo) {
        binding.settings.visibility = View.GONE
        commentAdapter.clear()
        pendingJob?.cancel()
        pendingJob = launchIo {
            parentId = commentViewModel.load(source)
        }
        binding.count.text = null
    }

    override fun onPositionChanged(position: Long) {}

    override fun onReplayPosition(position: Long) {}

    override fun onItemClick(item: Comment) {
        selectedThread = item

        binding.recyclerView.isNestedScrollingEnabled = false

        val backStackEntry = childFragmentManager.findFragmentByTag("comment_reply")
        if (backStackEntry is CommentReplyFragment) {
            backStackEntry.comment = item
            showReply(childFragmentManager, backStackEntry)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCommentFooterBinding.inflate(inflater)

        binding.recyclerView.adapter = commentAdapter.withStateAdapter()
        binding.recyclerView.addItemDecoration(y_2(context))
        binding.footer.message.setIgnoreTouchEvent(true)
        binding.footer.root.setOnClickListener(this)
        playerController.addListener(this)
        bindAccountImage(settingsViewModel.account, viewLifecycleOwner, binding.footer.account)

        modules = module {
            single { commentViewModel }
        }
        loadKoinModules(modules)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()

        unloadKoinModules(modules)

        commentAdapter.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        playerController.removeListener(this)
    }

    override fun onHiddenChanged(isHidden: Boolean) {
        super.onHiddenChanged(isHidden)

        removeFragmentByTag(childFragmentManager, "comment_reply")
        val fragmentManager = childFragmentManager
        try {
            fragmentManager.popBackStack()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settingsViewModel.account.observe(viewLifecycleOwner) {
            commentViewModel.onAccountChanged(it)
        }

        childFragmentManager.addOnBackStackChangedListener(this)
        childFragmentManager.setFragmentResultListener("comment", this, this)
    }

    private fun showReply(fragmentManager: FragmentManager, fragment: Fragment) {
        fragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
            addToBackStack("comment_reply")
            show(fragment)
            setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            commitAllowingStateLoss()
        }
    }

    override fun onClick(v: View?) {
        var id = parentId
        val isReply: Boolean
        if (selectedThread != null && childFragmentManager.backStackEntryCount > 0) {
            id = selectedThread?.replyParams
            isReply = true
        } else {
            isReply = false
        }

        val token = settingsViewModel.account.value?.accessToken
        if (token.isNullOrEmpty()) {
            LoginDialog().present(null)
            return
        }

        if (id != null) {
            val fragmentManager = childFragmentManager
            CommentInputDialog().apply {
                val bundle = Bundle()
                bundle.putString("params", id)
                bundle.putBoolean("is_reply", isReply)
                arguments = bundle
                show(fragmentManager, null)
            }
        }
    }

    override fun onMessage(type: Int, message: String) {}

    override fun onStreamReady() {}

    override fun onBackStackChanged() {
        val fragmentManager = childFragmentManager
        val b = fragmentManager.backStackEntryCount == 0
        binding.recyclerView.isNestedScrollingEnabled = b
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        val it = result.getSerializable("thread") ?: return
        commentAdapter.insert(0, it as CommentThread)
        launchMain {
            binding.recyclerView.scrollToPosition(0)
        }
    }

    override fun onFailure(e: Exception?) {
    }

    override fun onCompleted() {
    }

    override fun onSeekRequested(type: Int, position: Long) {
    }
}
