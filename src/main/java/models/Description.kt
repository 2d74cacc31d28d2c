/*
 * A plain-text list item, plus a binder that writes its text into the row view, which must be a
 * TextView or the cast throws.
 */
package models

import adapters.ItemBinder
import adapters.ListItem
import android.view.View
import android.widget.TextView

class DescriptionItem(val text: String) : ListItem

class DescriptionBinder(override val viewType: Int) : ItemBinder<DescriptionItem> {
    override fun bind(view: View, item: DescriptionItem, position: Int) {
        (view as TextView).text = item.text
    }
}
