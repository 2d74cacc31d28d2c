/*
 * A titled list of queue entries that pushes each new items list to its observers; the observers
 * are a set, so adding one twice registers it once.
 */
package queue

import adapters.ListItem
import models.QueueEntry

interface PlayQueueListener {
    fun showQueue(queue: PlayQueue, sourceItems: List<ListItem>)
}

class PlayQueue(val title: String, items: List<QueueEntry>) {
    private val observers = mutableSetOf<PlayQueueListener>()

    var items = items
        set(value) {
            field = value
            // Runs on every assignment, even if the new list equals the old one.
            observers.forEach { it.showQueue(this, value) }
        }

    fun addIntoObserver(listener: PlayQueueListener) = observers.add(listener)

    fun removeFromObserver(listener: PlayQueueListener) = observers.remove(listener)

    /**
     * -1 when no entry has the id.
     */
    fun positionOf(id: String) = items.indexOfFirst { it.id == id }

    /**
     * For position 0 of 5 entries this gives 1 / 5.
     */
    fun positionText(position: Int) = "${position + 1} / ${items.size}"
}
