/*
 * Shows comment threads for the playing item in a bottom sheet and lets the user open a thread's
 * replies or post a comment. A media item change starts CommentViewModel.load; its threads
 * LiveData fills the list and the count, and the id it returns is the target for new top-level
 * comments. Tapping a thread shows a CommentReplyFragment from a child back stack, and while that
 * entry is present the footer posts replies to the selected thread instead. The view model is
 * exposed to Koin as a single, and new threads come back as a fragment result keyed "comment".
 */
package com.selvanex.metube.fragments

import adapters.ItemListAdapter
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
import auth.AccountRepository
import base.BottomSheetFragment
import bindings.bindAccountIcon
import com.selvanex.metube.R
import com.selvanex.metube.view.DividerDecoration
import coroutine.launchIo
import coroutine.launchMain
import databinding.FragmentCommentFooterBinding
import dialogs.LoginDialog
import kotlinx.coroutines.Job
import media.PlayingItem
import models.CommentRepliesInfo
import models.ItemClickHandler
import models.ItemClickListener
import org.koin.android.ext.android.inject
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.core.module.Module
import org.koin.dsl.module
import player.PlayerListener
import player.PlayerManager
import ui.CommentInputDialog
import util.removeFragmentByTag
import viewmodels.CommentViewModel

class CommentFragment : BottomSheetFragment(), PlayerListener, ItemClickListener<CommentRepliesInfo>, FragmentResultListener,
    View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    private val accountRepository by inject<AccountRepository>()
    private val commentViewModel: CommentViewModel by viewModels()
    private val commentAdapter = ItemListAdapter()
    private val playerController by inject<PlayerManager>()

    private lateinit var binding: FragmentCommentFooterBinding
    /**
     * Koin module exposing this fragment's CommentViewModel. It is loaded in onCreateView and
     * unloaded in onDestroy, so other components resolve this same instance in between.
     */
    private lateinit var modules: Module
    private var pendingJob: Job? = null
    /**
     * Id returned by the view model's load. It stays null until the load finishes, and a null id
     * makes a footer tap for a top-level post do nothing.
     */
    private var parentId: String? = null
    /**
     * The last tapped thread. It is not cleared when the replies close, so onClick also checks the
     * back stack before using it.
     */
    private var selectedThread: CommentRepliesInfo? = null

    init {
        commentAdapter.binders.register(CommentRepliesInfo::class.java, ItemClickHandler(this, 0))
    }

    override val bottomSheet: View
        get() = binding.bottomSheet
    override val closeButton: AppCompatImageButton
        get() = binding.close
    override val recyclerView: RecyclerView
        get() = binding.recyclerView
    override val rootView: View
        get() = binding.root

    override fun onCues(cues: CueGroup) {}

    override fun onPlayWhenReadyChanged(state: Int, playing: Boolean) {}

    override fun onTracksChanged(tracks: Tracks) {}

    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    override fun onLoading() {}

    override fun onMediaItemChanged(source: PlayingItem) {
        // Settings and count stay hidden and cleared until the threads observer refills them, and
        // the previous load is cancelled before the new one starts.
        binding.settings.visibility = View.GONE
        commentAdapter.clear()
        pendingJob?.cancel()
        pendingJob = launchIo {
            parentId = commentViewModel.load(source)
        }
        binding.count.text = null
    }

    override fun onDurationChanged(duration: Long) {}

    override fun onPositionChanged(position: Long) {}

    override fun onItemClick(item: CommentRepliesInfo) {
        selectedThread = item

        // The main list stops nested scrolling while a reply panel is open; onBackStackChanged
        // turns it back on once the child back stack is empty.
        binding.recyclerView.isNestedScrollingEnabled = false

        // The reply fragment is created once and reused by tag. A new one is added hidden, capped
        // at STARTED and committed synchronously, so it exists before showReply changes it.
        val replyFragment = childFragmentManager.findFragmentByTag("comment_reply") ?: CommentReplyFragment().also {
            childFragmentManager.beginTransaction().add(R.id.replies, it, "comment_reply").hide(it)
                .setMaxLifecycle(it, Lifecycle.State.STARTED).commitNow()
        }
        if (replyFragment is CommentReplyFragment) {
            // The thread is handed over through pendingComment before the fragment is shown and
            // resumed.
            replyFragment.pendingComment = item
            showReply(childFragmentManager, replyFragment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentCommentFooterBinding.inflate(inflater)

        binding.recyclerView.adapter = commentAdapter.withFooter()
        binding.recyclerView.addItemDecoration(DividerDecoration(context))
        binding.footer.input.isIgnoreTouchEvent = true
        binding.footer.root.setOnClickListener(this)
        // Registered here and removed in onDestroyView, so player callbacks arrive only while the
        // view exists.
        playerController.addListener(this)
        bindAccountIcon(accountRepository.account, viewLifecycleOwner, binding.footer.account)

        modules = module {
            single { commentViewModel }
        }
        loadKoinModules(modules)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()

        unloadKoinModules(modules)

        commentAdapter.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        playerController.removeListener(this)
    }

    override fun onHiddenChanged(isHidden: Boolean) {
        super.onHiddenChanged(isHidden)

        // Any hide or show drops the reply fragment and pops the child back stack, so the sheet
        // reopens on the thread list; a failing pop is only printed.
        removeFragmentByTag(childFragmentManager, "comment_reply")
        try {
            childFragmentManager.popBackStack()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        accountRepository.account.observe(viewLifecycleOwner) {
            commentViewModel.onAccountChanged(it)
        }
        commentViewModel.threads.observe(viewLifecycleOwner) {
            // Each emission replaces the whole list, ends the loading footer, redraws every row
            // and shows the thread count; for example, a list of 12 threads sets the count text to
            // 12.
            commentAdapter.update(it)
            commentAdapter.completeLoading(false)
            commentAdapter.notifyDataSetChanged()
            binding.count.text = it.size.toString()
            binding.settings.visibility = View.VISIBLE
        }

        childFragmentManager.addOnBackStackChangedListener(this)
        // Results posted under the "comment" key from child fragments reach onFragmentResult while
        // this fragment is at least started.
        childFragmentManager.setFragmentResultListener("comment", this, this)
    }

    /**
     * Shows the reply panel as a back stack entry named comment_reply, so Back pops and hides it
     * again. The panel slides in from the right, slides out on pop, and has its lifecycle raised
     * to RESUMED. The commit allows state loss, so it does not throw after state has been saved.
     */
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
        // A reply is posted only when a thread was tapped and its reply panel is still on the back
        // stack; otherwise the comment goes to the item's parentId.
        if (selectedThread != null && childFragmentManager.backStackEntryCount > 0) {
            id = selectedThread?.replyParams
            isReply = true
        } else {
            isReply = false
        }

        val token = accountRepository.account.value?.accessToken
        if (token.isNullOrEmpty()) {
            LoginDialog().open(null)
            return
        }

        // With no target id, for example before load has returned, the tap does nothing after the
        // login check.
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

    override fun onErrorMessage(type: Int, message: String) {}

    override fun onPlayerReady() {}

    override fun onBackStackChanged() {
        binding.recyclerView.isNestedScrollingEnabled = childFragmentManager.backStackEntryCount == 0
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // Results without a "thread" entry are ignored; a posted thread is inserted at the top,
        // and the list is scrolled there so it is visible.
        val thread = result.getSerializable("thread") ?: return
        commentAdapter.insertCommentItem(position = 0, content = thread as CommentRepliesInfo)
        launchMain {
            binding.recyclerView.scrollToPosition(0)
        }
    }

    override fun onException(e: Exception) {
    }

    override fun onIdle() {
    }

    override fun onProgress(type: Int, position: Long) {
    }
}
