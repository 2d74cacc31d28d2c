/*
 * threads is filled with postValue, so load can run off the main thread, and only the latest
 * pending value is delivered. The token follows onAccountChanged and is attached to each post.
 */
package viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import auth.Account
import media.PlayingItem
import models.CommentRepliesInfo
import site.Site

class CommentViewModel : ViewModel() {
    val threads = MutableLiveData<List<CommentRepliesInfo>>()
    private var token: String? = null

    fun onAccountChanged(account: Account?) {
        token = account?.accessToken
    }

    fun load(item: PlayingItem): String {
        threads.postValue(Site.threads(item.id))
        // Returns the id of the item whose threads were requested.
        return item.id
    }

    fun loadMore(continuation: String) = Site.thread(continuation)

    fun postThread(params: String, text: String) = Site.postThread(params, token, text)

    fun postReply(params: String, text: String) = Site.postReply(params, token, text)
}
