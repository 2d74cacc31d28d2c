/*
 * Hand-written view bindings: each class looks up its child views by id once, in its constructor,
 * and each companion Inflater inflates the matching layout and wraps its root. SheetBinding holds
 * the bottom sheet, close button and list shared by the sheet layouts, and its subclasses add
 * their own views. LayoutInputBinding wraps the account icon and input row that several layouts
 * nest.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.selvanex.metube.R
import com.selvanex.metube.view.InputView

abstract class Inflater<T>(private val layout: Int, private val bind: (View) -> T) {
    /**
     * With no parent, the root element's layout_ attributes are dropped, so the container it is
     * later added to decides its size.
     */
    fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(layout, null))
}

class LayoutInputBinding(val root: View) {
    /**
     * requireViewById throws IllegalArgumentException for a missing id, so a mismatched layout
     * fails at construction.
     */
    val account: ImageView = root.requireViewById(R.id.account)
    val input: InputView = root.requireViewById(R.id.input)
}

open class SheetBinding(val root: View) {
    val bottomSheet: View = root.requireViewById(R.id.bottom_sheet)
    val close: AppCompatImageButton = root.requireViewById(R.id.close)
    val recyclerView: RecyclerView = root.requireViewById(R.id.recycler_view)
}

class BottomSheetFooterBinding(root: View) : SheetBinding(root) {
    val description: TextView = root.requireViewById(R.id.description)

    /**
     * The companion is the Inflater, so callers write BottomSheetFooterBinding.inflate(inflater).
     */
    companion object : Inflater<BottomSheetFooterBinding>(R.layout.bottom_sheet_footer, ::BottomSheetFooterBinding)
}

class FragmentPlayQueueFooterBinding(root: View) : SheetBinding(root) {
    val title: TextView = root.requireViewById(R.id.title)
    val time: TextView = root.requireViewById(R.id.time)

    companion object : Inflater<FragmentPlayQueueFooterBinding>(R.layout.fragment_play_queue_footer, ::FragmentPlayQueueFooterBinding)
}

class FragmentCommentFooterBinding(root: View) : SheetBinding(root) {
    val settings: View = root.requireViewById(R.id.settings)
    val count: TextView = root.requireViewById(R.id.count)
    /**
     * Lookups in the nested view are scoped to it, so its account and input ids may repeat
     * elsewhere in the layout.
     */
    val footer = LayoutInputBinding(root.requireViewById(R.id.footer))

    companion object : Inflater<FragmentCommentFooterBinding>(R.layout.fragment_comment_footer, ::FragmentCommentFooterBinding)
}

class FragmentChatFooterBinding(root: View) : SheetBinding(root) {
    val jumpToLatest: View = root.requireViewById(R.id.jump_to_latest)
    val footer = LayoutInputBinding(root.requireViewById(R.id.footer))

    companion object : Inflater<FragmentChatFooterBinding>(R.layout.fragment_chat_footer, ::FragmentChatFooterBinding)
}

/**
 * Not a SheetBinding, so no bottom_sheet view is looked up in this layout.
 */
class FragmentCommentReplyFooterBinding(val root: View) {
    val close: View = root.requireViewById(R.id.close)
    val recyclerView: RecyclerView = root.requireViewById(R.id.recycler_view)

    companion object : Inflater<FragmentCommentReplyFooterBinding>(R.layout.fragment_comment_reply_footer, ::FragmentCommentReplyFooterBinding)
}

class FragmentSideChatBinding(val root: View) {
    val title: TextView = root.requireViewById(R.id.title)
    val list: RecyclerView = root.requireViewById(R.id.list)
    val layoutInput = LayoutInputBinding(root.requireViewById(R.id.layout_input))
    val layoutButton: View = root.requireViewById(R.id.layout_button)

    companion object : Inflater<FragmentSideChatBinding>(R.layout.fragment_side_chat, ::FragmentSideChatBinding)
}
