/*
 * Holds the signed-in account as observable LiveData; signIn replaces it with an Account whose
 * token comes from Site.signIn, and it must run on the main thread.
 */
package auth

import androidx.lifecycle.MutableLiveData
import site.Site

class Account(val name: String, val accessToken: String)

class AccountRepository {
    val account = MutableLiveData<Account?>(null)

    fun signIn(name: String) {
        account.value = Account(name, Site.signIn(name))
    }
}
