/*
 * Width-change callback whose empty default lets implementers ignore it.
 */
package listeners

interface HorizontalLayoutListener {
    fun onWidthChanged(width: Int) {}
}
