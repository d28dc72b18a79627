/*
 * Draws max + 1 small dots evenly along the track before the seek bar draws itself, so the track
 * and thumb paint over them.
 */
package prilatia.net.optixapp.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import prilatia.net.optixapp.utilities.AppUtil

/**
 * SeekBar with a tick mark at every step.
 */
class SegmentedSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatSeekBar(context, attrs) {

    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x61000000 }

    override fun onDraw(canvas: Canvas) {
        if (max > 0) {
            val track = width - paddingLeft - paddingRight
            val radius = AppUtil.dpToPixelFloat(2f)
            // Example: max 4, track 200px, paddingLeft 16 put dots at x 16, 66, 116, 166 and 216.
            // The float division avoids integer truncation, and the max > 0 check avoids division
            // by zero.
            for (i in 0..max) canvas.drawCircle(paddingLeft + track * i / max.toFloat(), height / 2f, radius, tickPaint)
        }
        super.onDraw(canvas)
    }
}
