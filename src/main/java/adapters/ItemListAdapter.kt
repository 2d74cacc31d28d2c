/*
 * Renders a mixed list by handing each item to an ItemBinder chosen by the item's class.
 * getItemViewType asks Binders for the item's binder and returns its viewType; onCreateViewHolder
 * finds the binder again by that type and creates the view; onBindViewHolder fills it. Footer is a
 * zero-or-one-row adapter that a ConcatAdapter places after the list. Binder lookups per runtime
 * class are kept in a cache that clearCache empties.
 */
package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import models.ItemClickListener

interface ListItem

interface ItemBinder<in T> {
    val viewType: Int

    fun create(parent: ViewGroup): View = TextView(parent.context)

    fun bind(view: View, item: T, position: Int)
}

@Suppress("UNCHECKED_CAST")
class Binders {
    /**
     * Registration order matters: an item gets the binder of the first registered class it is an
     * instance of, so a subclass registered after its superclass is never chosen.
     */
    private val binders = LinkedHashMap<Class<*>, ItemBinder<*>>()
    val cache = HashMap<Class<*>, ItemBinder<ListItem>>()

    fun <T : ListItem> register(type: Class<T>, binder: ItemBinder<T>) {
        binders[type] = binder
    }

    /**
     * Cached by the item's exact runtime class; if no registered class matches, first throws
     * NoSuchElementException.
     */
    fun of(item: ListItem) = cache.getOrPut(item.javaClass) {
        binders.entries.first { it.key.isInstance(item) }.value as ItemBinder<ListItem>
    }

    /**
     * View types should be unique, because with duplicates the first registered binder creates
     * every view of that type.
     */
    fun of(viewType: Int) = binders.values.first { it.viewType == viewType } as ItemBinder<ListItem>
}

class Footer(private val create: (Context) -> View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var bind: (View) -> Unit = {}
    var shown = false
        set(value) {
            // Repeated assignments return early, so the row is never inserted or removed twice.
            if (field == value) return
            field = value
            // Position 0 is local to this adapter; inside a ConcatAdapter it maps to the row after
            // the preceding adapters.
            if (value) notifyItemInserted(0) else notifyItemRemoved(0)
        }

    override fun getItemCount() = if (shown) 1 else 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(create(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView)
}

@Suppress("UNCHECKED_CAST")
open class ItemListAdapter(private val itemClickListener: ItemClickListener<*>? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val binders = Binders()
    protected val items = mutableListOf<ListItem>()
    private val footer = Footer { ProgressBar(it) }

    /**
     * Shows the progress footer at once; completeLoading(false) hides it.
     */
    fun withFooter() = ConcatAdapter(this, footer.apply { shown = true })

    /**
     * Sends no change notification, so the RecyclerView shows the new items only after a later
     * notify call.
     */
    fun update(sourceItems: List<ListItem>) {
        items.clear()
        items += sourceItems
    }

    fun clearCache() = binders.cache.clear()

    fun add(item: ListItem) = insertCommentItem(items.size, item)

    fun insertCommentItem(position: Int, content: ListItem) {
        items.add(position, content)
        notifyItemInserted(position)
    }

    fun completeLoading(hasMore: Boolean) {
        footer.shown = hasMore
    }

    open fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size
    override fun getItemViewType(position: Int) = binders.of(items[position]).viewType
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(binders.of(viewType).create(parent)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Set on every bind so that a recycled view always reports the item it currently shows.
        itemClickListener?.let { holder.itemView.setOnClickListener { _ -> (it as ItemClickListener<ListItem>).onItemClick(item) } }
        binders.of(item).bind(holder.itemView, item, position)
    }
}
