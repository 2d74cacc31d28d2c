/*
 * QueueEntry builds a Media3 MediaItem whose media id is the entry id and whose URI names an app
 * asset with that id. VideoBinder shows each title with the style's line limit and marks the
 * selected position with a play symbol.
 */
package models

import adapters.ItemBinder
import adapters.ListItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem

enum class DisplayStyle(val lines: Int) { LIST(1) }

open class VideoInfo(val id: String, val title: String) : ListItem

class QueueEntry(id: String, title: String) : VideoInfo(id, title) {
    val mediaItem get() = MediaItem.Builder().setMediaId(id).setUri("asset:///$id").build()
}

class VideoBinder(
    private val style: DisplayStyle,
    private val owner: Fragment,
    private val menuListener: View.OnCreateContextMenuListener?
) : ItemBinder<VideoInfo> {
    override val viewType = 4
    /**
     * -1 matches no adapter position, so no row is marked; rows are marked or unmarked only when
     * they are bound again.
     */
    var selectedPosition = -1

    override fun create(parent: ViewGroup) = TextView(owner.requireContext())

    override fun bind(view: View, item: VideoInfo, position: Int) {
        (view as TextView).maxLines = style.lines
        view.text = if (position == selectedPosition) "▶ ${item.title}" else item.title
        view.setOnCreateContextMenuListener(menuListener)
    }
}
