package prilatia.net.optixapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.cardview.widget.CardView

/**
 * A card view that can intercept touch events before they reach its children
 */

class ClickableCardView : CardView {

    /**
     * Whether touch events are intercepted before reaching the child views
     */
    var shouldStealClickEvents: Boolean = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * No constructor calls this. The card becomes clickable and focusable only once a caller
     * invokes it.
     */
    fun init() {
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // While true, every touch goes to the card's own onTouchEvent and its children receive
        // none.
        return shouldStealClickEvents || super.onInterceptTouchEvent(ev)
    }
}
