/*
 * Optionally turns the whole list into one clickable surface. While overrideTouchEvents is true,
 * every touch is intercepted so no item sees it. onTouchEvent then feeds the touch to a gesture
 * detector, which turns a single tap into this view's performClick instead of scrolling. When the
 * flag is false, normal RecyclerView handling applies.
 */
package prilatia.net.optixapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

/**
 * A recyclerview that can turn taps into clicks instead of passing touch events to its children
 */

class ClickableRecyclerView : RecyclerView {

    var overrideTouchEvents: Boolean = true

    //Listen for click part
    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event lets the detector receive the rest of the gesture, including the
        // up that triggers the click.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            performClick()
            return true
        }
    })

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    override fun performClick(): Boolean {
        return super.performClick()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return if (overrideTouchEvents) true else super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return if (!overrideTouchEvents) super.onTouchEvent(e) else tapDetector.onTouchEvent(e)
    }

}
