/*
 * Dialogs that show one text field in an AlertDialog and pass the entered text to send when OK is
 * pressed. Subclasses route the text to sign-in or to chat posting through Koin singletons.
 * MessageBinder renders chat messages and comments as author: text lines.
 */
package dialogs

import adapters.ItemBinder
import adapters.ListItem
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.App
import auth.AccountRepository
import models.ChatMessage
import models.CommentInfo
import org.koin.android.ext.android.get
import viewmodels.ChatStateViewModel

abstract class InputDialog : DialogFragment() {
    abstract fun send(text: String)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext())
        return AlertDialog.Builder(requireContext())
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> send(input.text.toString()) }
            .create()
    }
}

class LoginDialog : InputDialog() {
    /**
     * Relies on the activity recorded by MainActivity; !! throws if it was never set or has been
     * collected.
     */
    fun open(tag: String?) = show(App.activity.get()!!.supportFragmentManager, tag)

    override fun send(text: String) = get<AccountRepository>().signIn(text)
}

class ChatMessageDialog : InputDialog() {
    override fun send(text: String) = get<ChatStateViewModel>().send(text)
}

class MessageBinder(private val owner: Fragment) : ItemBinder<ListItem> {
    override val viewType = 2

    override fun create(parent: ViewGroup) = TextView(owner.requireContext())

    /**
     * Any item that is not a ChatMessage must be a CommentInfo, or the cast throws
     * ClassCastException.
     */
    override fun bind(view: View, item: ListItem, position: Int) {
        (view as TextView).text = when (item) {
            is ChatMessage -> "${item.author}: ${item.text}"
            else -> (item as CommentInfo).let { "${it.author}: ${it.text}" }
        }
    }
}
