/*
 * Callback that receives the URL of a link the user tapped.
 */
package text

interface LinkClickListener {
    fun onLinkClick(url: String)
}
