/*
 * ReplayState exposes the position both as a StateFlow and as a property delegated to its value.
 * The view model keeps the last loaded chat's continuation and status, picks a replay or live
 * source by ChatInfo.replay, and posts with the account's token.
 */
package viewmodels

import auth.AccountRepository
import kotlinx.coroutines.flow.MutableStateFlow
import media.PlayingItem
import site.Site

class ReplayState {
    val positions = MutableStateFlow(0L)
    var position by positions::value
    var offset = 0L
}

class ChatStateViewModel(private val accountRepository: AccountRepository, private val replayState: ReplayState) {
    var statusMessage: String? = null
    private var chatId: String? = null

    fun loadChat(item: PlayingItem) = Site.chat(item.id).also {
        statusMessage = it.status
        chatId = it.continuation
    }

    fun openChat(item: PlayingItem) = loadChat(item).let {
        (if (it.replay) ReplayChatSource(replayState) else ChatClient()).apply { setContinuation(it.continuation) }
    }

    /**
     * Requires loadChat or openChat first, or !! throws; the token is null when signed out.
     */
    fun send(text: String) = Site.postChat(chatId!!, accountRepository.account.value?.accessToken, text)
}
