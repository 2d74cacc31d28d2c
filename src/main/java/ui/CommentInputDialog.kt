/*
 * Posts the typed text as a comment. The arguments must hold params and may set is_reply, and the
 * result goes to the parent fragment manager under reply or comment.
 */
package ui

import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import dialogs.InputDialog
import org.koin.android.ext.android.get
import viewmodels.CommentViewModel

class CommentInputDialog : InputDialog() {
    override fun send(text: String) {
        // !! throws if params is absent.
        val params = requireArguments().getString("params")!!
        val viewModel = get<CommentViewModel>()
        // A missing is_reply reads as false, which posts a new thread.
        if (requireArguments().getBoolean("is_reply")) {
            setFragmentResult("reply", bundleOf("reply" to viewModel.postReply(params, text)))
        } else {
            setFragmentResult("comment", bundleOf("thread" to viewModel.postThread(params, text)))
        }
    }
}
