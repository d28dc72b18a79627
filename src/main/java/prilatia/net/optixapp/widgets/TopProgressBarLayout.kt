package prilatia.net.optixapp.widgets

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Thin horizontal progress bar across the top of a multi-page flow.
 */
class TopProgressBarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private var target = 0

    init {
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, AppUtil.dpToPixel(4f)))
    }

    fun setProgressBarMax(max: Int) {
        progressBar.max = max
    }

    /** Adds value to the bar when moving forward (increase), takes it off when going back. */
    fun showProgressAnimation(value: Int, increase: Boolean) {
        target += if (increase) value else -value
        ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, target).setDuration(300).start()
    }
}
