/*
 * Shows the view only while an account is signed in, and updates it on each change while the owner
 * is active.
 */
package bindings

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import auth.Account

fun bindAccountIcon(account: LiveData<Account?>, owner: LifecycleOwner, view: View) {
    account.observe(owner) { view.visibility = if (it == null) View.GONE else View.VISIBLE }
}
