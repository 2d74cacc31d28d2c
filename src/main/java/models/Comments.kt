/*
 * Comment models and a binder for reply threads. loadInto appends each reply that Site.replies
 * returns for the given info's continuation, with one notified insert per reply. ItemClickHandler
 * shows a thread as author: text and reports clicks to its listener.
 */
package models

import adapters.ItemBinder
import adapters.ItemListAdapter
import adapters.ListItem
import android.view.View
import android.widget.TextView
import site.Site
import java.io.Serializable

interface ItemClickListener<T> {
    fun onItemClick(item: T)
}

class CommentInfo(val author: String, val text: String) : ListItem, Serializable

class CommentRepliesInfo(val author: String, val text: String, val continuation: String) : ListItem, Serializable {
    val replyParams get() = continuation

    fun loadInto(adapter: ItemListAdapter, info: CommentRepliesInfo) {
        Site.replies(info.continuation).forEach(adapter::add)
    }
}

class ItemClickHandler(private val listener: ItemClickListener<CommentRepliesInfo>, override val viewType: Int) : ItemBinder<CommentRepliesInfo> {
    override fun bind(view: View, item: CommentRepliesInfo, position: Int) {
        (view as TextView).text = "${item.author}: ${item.text}"
        // Set on each bind so that a recycled view reports the thread it currently shows.
        view.setOnClickListener { listener.onItemClick(item) }
    }
}
