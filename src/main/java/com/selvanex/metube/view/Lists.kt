/*
 * Vertical RecyclerView helpers: a divider decoration, and a listener that keeps a list pinned to
 * its first item until the user scrolls away from it.
 */
package com.selvanex.metube.view

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvanex.metube.R

class DividerDecoration(context: Context?) : DividerItemDecoration(context!!, VERTICAL)

class FollowLatestScrollListener(private val fragment: Fragment, private val which: Int) : RecyclerView.OnScrollListener() {
    private var following = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val atLatest = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() <= 0
        // RecyclerView reports dy 0 after a layout change, such as items added on top, and then a
        // following list snaps back to position 0. A real scroll instead decides again whether the
        // list keeps following.
        if (dy != 0) following = atLatest else if (following && !atLatest) recyclerView.scrollToPosition(0)
        if (which == 1) fragment.requireView().requireViewById<View>(R.id.jump_to_latest).visibility = if (atLatest) View.GONE else View.VISIBLE
    }
}
