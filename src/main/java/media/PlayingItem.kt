/*
 * Appends one DescriptionItem to the adapter for each description line that Site returns for this
 * video id.
 */
package media

import adapters.ItemListAdapter
import models.DescriptionItem
import site.Site

class PlayingItem(val id: String) {

    fun collectInto(adapter: ItemListAdapter) {
        Site.description(id).forEach { adapter.add(DescriptionItem(it)) }
    }
}
