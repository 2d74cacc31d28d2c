/*
 * Shows the replies to one comment in a list with a footer, filled when the fragment resumes with
 * pendingComment set. Each resume clears the list and passes the comment's continuation to
 * viewModel.loadMore. The result is added right away, and a job tied to the resumed state keeps
 * loading more of it into the adapter. Replies posted under the "reply" fragment result key are
 * appended at the end of the list. onDestroy cancels the job and clears the adapter.
 */
package com.selvanex.metube.fragments

import adapters.ItemListAdapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener

import com.selvanex.metube.view.DividerDecoration

import databinding.FragmentCommentReplyFooterBinding

import dialogs.MessageBinder

import kotlinx.coroutines.Job

import models.CommentInfo
import models.CommentRepliesInfo
import models.ItemClickHandler
import models.ItemClickListener

import org.koin.android.ext.android.inject

import text.LinkClickListener

import utils.repeatOnResumed

import viewmodels.CommentViewModel

class CommentReplyFragment : Fragment(), LinkClickListener, ItemClickListener<CommentRepliesInfo>, FragmentResultListener {
    private lateinit var binding: FragmentCommentReplyFooterBinding
    private val viewModel by inject<CommentViewModel>()
    /**
     * Must be set before the fragment resumes; while it is null, onResume leaves the list
     * untouched and starts no load.
     */
    var pendingComment: CommentRepliesInfo? = null
    private var loadJob: Job? = null

    private val adapter = ItemListAdapter()

    init {
        // Reply entries get click handling that routes back to onItemClick, and plain comments are
        // drawn by MessageBinder; both are registered once per instance, before any view exists.
        adapter.binders.register(CommentRepliesInfo::class.java, ItemClickHandler(this, 1))
        adapter.binders.register(CommentInfo::class.java, MessageBinder(this))
    }

    override fun onLinkClick(url: String) {}

    override fun onItemClick(item: CommentRepliesInfo) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentCommentReplyFooterBinding.inflate(inflater)
        // The recycler gets the footer-wrapping adapter, while add, clear and insert calls go to
        // the inner adapter.
        binding.recyclerView.adapter = adapter.withFooter()
        binding.recyclerView.addItemDecoration(DividerDecoration(context))
        binding.close.setOnClickListener { parentFragmentManager.popBackStack() }
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        loadJob?.cancel()
        adapter.clear()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Nested scrolling is on only while the fragment is shown, so a hidden list takes no part
        // in its parent's scrolling.
        binding.recyclerView.isNestedScrollingEnabled = hidden.not()
    }

    override fun onResume() {
        super.onResume()
        pendingComment?.let { info ->
            adapter.clear()
            val data = viewModel.loadMore(
                continuation = info.continuation
            )
            adapter.add(data)
            adapter.completeLoading(false)

            // Any earlier loading job is cancelled before a new one starts, so a repeated resume
            // never leaves two jobs filling the same adapter.
            loadJob?.cancel()
            loadJob = repeatOnResumed(this) {
                data.loadInto(adapter, info)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Because this fragment is the lifecycle owner, "reply" results reach onFragmentResult
        // only while it is at least started.
        parentFragmentManager.setFragmentResultListener("reply", this, this)
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // The result must hold a serialized CommentInfo under the same "reply" key; it is inserted
        // at itemCount, after the last row.
        val reply = result.getSerializable("reply") as CommentInfo
        adapter.insertCommentItem(
                position = adapter.itemCount,
                content = reply
            )
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

}
