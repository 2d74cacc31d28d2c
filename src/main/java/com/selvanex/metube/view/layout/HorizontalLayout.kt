/*
 * A LinearLayout that reports its new width to a single listener whenever its size changes;
 * setListener replaces any earlier listener.
 */
package com.selvanex.metube.view.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import listeners.HorizontalLayoutListener

class HorizontalLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var listener: HorizontalLayoutListener? = null

    fun setListener(listener: HorizontalLayoutListener) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Also runs on changes to height alone, so the listener can receive the same width again.
        listener?.onWidthChanged(w)
    }
}
