/*
 * Raises the container view of the tagged fragment above its siblings; does nothing if the tag is
 * not found.
 */
package extensions

import android.view.View
import androidx.fragment.app.FragmentManager

fun bringToFront(fragmentManager: FragmentManager, tag: String) {
    fragmentManager.findFragmentByTag(tag)?.let { it.requireActivity().requireViewById<View>(it.id).bringToFront() }
}
