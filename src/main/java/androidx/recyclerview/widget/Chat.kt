package androidx.recyclerview.widget

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.selvanex.metube.R

class y_2(context: Context?) : DividerItemDecoration(context!!, VERTICAL)

class a0_2(private val fragment: Fragment, private val which: Int) : RecyclerView.OnScrollListener() {
    private var following = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val atLatest = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() <= 0
        if (dy != 0) following = atLatest else if (following && !atLatest) recyclerView.scrollToPosition(0)
        if (which == 1) fragment.requireView().requireViewById<View>(R.id.jump_to_latest).visibility = if (atLatest) View.GONE else View.VISIBLE
    }
}
