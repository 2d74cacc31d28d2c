/*
 * An EditText that can refuse touches: while isIgnoreTouchEvent is true, onTouchEvent returns
 * false without reaching the base class.
 */
package com.selvanex.metube.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

class InputView(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    var isIgnoreTouchEvent = false

    override fun onTouchEvent(event: MotionEvent) = !isIgnoreTouchEvent && super.onTouchEvent(event)
}
