/*
 * Horizontal scroll view that turns its scroll offset into animation positions for the welcome
 * screen. setupAnimations supplies the page view, the two Lottie views and the dots container;
 * before that call, scrolling only moves the content. Each scroll change maps the offset to a page
 * position from 0 to 2. It seeks the main animation between frames from animationStates, sets the
 * background's progress and highlights the nearest dot. When a drag ends, the pager smoothly
 * scrolls to the nearest page.
 */
package prilatia.net.optixapp.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import kotlin.math.roundToInt

/**
 * Horizontal pager of the three welcome pages. Scrolling drives the Lottie animations: the main
 * animation moves between the frames in animationStates, the background between 20% and 70%
 * progress, and the dot of the current page is highlighted. A released drag snaps to a page.
 */
class WelcomeScreenAnimationPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        HorizontalScrollView(context, attrs) {

    private var pageView: View? = null
    private var animationView: LottieAnimationView? = null
    private var backgroundView: LottieAnimationView? = null
    private var dotsLayout: LinearLayout? = null

    /**
     * Frames where the main animation rests: page n rests just before animationStates[n + 1].
     */
    val animationStates: FloatArray
        get() {
            // Before a composition is loaded, the end frame is 0 and every state is 0. Example:
            // end frame 180 gives 0, 60, 120 and 180.
            val end = animationView?.composition?.endFrame ?: 0f
            return floatArrayOf(0f, end / 3f, end * 2f / 3f, end)
        }

    init {
        isHorizontalScrollBarEnabled = false
    }

    fun setupAnimations(pageView: View, animationView: LottieAnimationView, backgroundView: LottieAnimationView, dotsLayout: LinearLayout) {
        this.pageView = pageView
        this.animationView = animationView
        this.backgroundView = backgroundView
        this.dotsLayout = dotsLayout
        // Highlights the first dot straight away, before any scrolling.
        updateDots(0)
    }

    private val pageWidth: Int
        get() = (pageView?.width ?: 0).takeIf { it > 0 } ?: width

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (pageWidth == 0) return
        // Example: pageWidth 1000 and l = 1500 give position 1.5 and page 1. With end frame 180
        // the frame is 120 + 60 × 0.5 = 150. Position 2.0 is capped to page 1 at fraction 1,
        // giving frame 180, and position 0 gives frame 60.
        val position = (l.toFloat() / pageWidth).coerceIn(0f, 2f)
        val page = position.toInt().coerceAtMost(1)
        val states = animationStates
        animationView?.let {
            // Stops any running playback so it does not overwrite the frame set from the scroll.
            // The range is widened to the full animation so the frame is not clamped by an earlier
            // range.
            if (it.isAnimating) it.cancelAnimation()
            it.setMinAndMaxFrame(0, states[3].toInt())
            it.frame = (states[page + 1] + (states[page + 2] - states[page + 1]) * (position - page)).toInt()
        }
        backgroundView?.let {
            it.setMinAndMaxProgress(0f, 1f)
            // Background progress runs linearly from 0.2 at position 0 through 0.45 at position 1
            // to 0.7 at position 2.
            it.progress = 0.2f + 0.25f * position
        }
        // Rounding picks the nearest page: 1.49 highlights dot 1 and 1.5 highlights dot 2.
        updateDots(position.roundToInt())
    }

    private fun updateDots(page: Int) {
        val dots = dotsLayout ?: return
        // Dots are matched to pages by child index; every other dot is dimmed to 0.3.
        for (i in 0 until dots.childCount) dots.getChildAt(i).alpha = if (i == page) 1f else 0.3f
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val handled = super.onTouchEvent(ev)
        if ((ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) && pageWidth > 0) {
            // Example: scrollX 1400 with pageWidth 1000 rounds to page 1, so the pager scrolls to
            // x 1000. The scroll is posted to run after this touch is handled, and the event is
            // reported as consumed.
            val page = (scrollX.toFloat() / pageWidth).roundToInt()
            post { smoothScrollTo(page * pageWidth, 0) }
            return true
        }
        return handled
    }
}
