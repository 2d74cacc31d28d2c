/*
 * Chat adapter with a retry footer. Its list changes are posted to a main-looper Handler, so
 * prepend, showError and clear may be called from any thread and run later, in posting order.
 */
package paging

import adapters.Footer
import adapters.ItemListAdapter
import android.os.Handler
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.ConcatAdapter
import models.ChatInputListener
import models.ChatMessage

interface LoadStateListener {
    fun onRetry(t: Throwable)
    fun getRetryLabel(t: Throwable): String
}

class PagingAdapter(private val inputListener: ChatInputListener) : ItemListAdapter() {
    private val main = Handler(Looper.getMainLooper())
    private val loadState = Footer { Button(it) }

    fun withLoadStateFooter() = ConcatAdapter(this, loadState)

    fun prepend(items: List<ChatMessage>) = main.post {
        // The batch is reversed so that its last message lands at index 0; for [a, b, c] the list
        // starts c, b, a.
        this.items.addAll(0, items.asReversed())
        notifyItemRangeInserted(0, items.size)
    }

    fun showError(t: Throwable) = main.post {
        loadState.bind = {
            (it as Button).text = inputListener.getRetryLabel(t)
            it.setOnClickListener {
                // The button is hidden before the retry so that a new failure can show it again
                // through showError.
                loadState.shown = false
                inputListener.onRetry(t)
            }
        }
        loadState.shown = true
    }

    override fun clear() {
        main.post { super.clear() }
    }
}
