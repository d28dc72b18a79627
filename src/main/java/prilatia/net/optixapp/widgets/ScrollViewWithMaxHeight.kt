/*
 * Caps the scroll view's height: while maxHeight is positive, the parent's height spec is replaced
 * by an AT_MOST spec of maxHeight. setMaxHeight requests a layout, so a new cap applies at once.
 */
package prilatia.net.optixapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * ScrollView that never grows taller than maxHeight pixels (no limit while 0 or less).
 */
class ScrollViewWithMaxHeight @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {

    private var maxHeight = 0

    fun setMaxHeight(height: Int) {
        maxHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: with maxHeight 400, content 250px tall measures 250, while content 900px tall
        // measures 400 and scrolls. The parent's own limit is ignored while a cap is set.
        val spec = if (maxHeight > 0) MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, spec)
    }
}
