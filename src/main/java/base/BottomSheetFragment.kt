/*
 * Base for sheet fragments whose subclasses supply already-built views. onCreateView gives the
 * list a LinearLayoutManager if it has none, wires the close button and returns the subclass's
 * root view.
 */
package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class BottomSheetFragment : Fragment() {
    abstract val rootView: View
    abstract val closeButton: AppCompatImageButton
    abstract val bottomSheet: View
    abstract val recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (recyclerView.layoutManager == null) recyclerView.layoutManager = LinearLayoutManager(context)
        // The fragment is hidden rather than removed, so MainActivity can show the same instance
        // again by its tag.
        closeButton.setOnClickListener { parentFragmentManager.beginTransaction().hide(this).commit() }
        return rootView
    }
}
