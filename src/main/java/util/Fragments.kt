/*
 * Removes the tagged fragment at once, even after state is saved; if the tag is not found, nothing
 * happens.
 */
package util

import androidx.fragment.app.FragmentManager

fun removeFragmentByTag(fragmentManager: FragmentManager, tag: String) {
    fragmentManager.findFragmentByTag(tag)?.let { fragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss() }
}
