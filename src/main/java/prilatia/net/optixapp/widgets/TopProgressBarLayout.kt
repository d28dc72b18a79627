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

    init {
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, AppUtil.dpToPixel(4f)))
    }

    fun setProgressBarMax(max: Int) {
        progressBar.max = max
    }

    fun showProgressAnimation(progress: Int, animate: Boolean) {
        if (animate) {
            ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, progress).setDuration(300).start()
        } else {
            progressBar.progress = progress
        }
    }
}
