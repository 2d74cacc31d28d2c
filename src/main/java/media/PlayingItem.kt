package media

import a7.DescriptionItem
import adapters.ItemListAdapter
import site.Site

class PlayingItem(val id: String) {

    fun collectInto(adapter: ItemListAdapter) {
        Site.description(id).forEach { adapter.add(DescriptionItem(it)) }
    }
}
