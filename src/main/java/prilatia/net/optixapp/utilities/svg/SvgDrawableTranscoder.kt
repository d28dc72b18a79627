/*
 * Turns an SVG into a Drawable in two steps. It first rasterizes the SVG with SvgBitmapTranscoder,
 * then wraps the bitmap in a BitmapDrawable tied to the context's resources.
 */
package prilatia.net.optixapp.utilities.svg

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder
import com.caverock.androidsvg.SVG

/**
 * Converts an SVG resource to a [BitmapDrawable].
 */
class SvgDrawableTranscoder(private val context: Context) : ResourceTranscoder<SVG, Drawable> {

    /**
     * SvgBitmapTranscoder has no fields, so one instance is reused for every call.
     */
    private val bitmapTranscoder = SvgBitmapTranscoder()

    override fun transcode(toTranscode: Resource<SVG>, options: Options): Resource<Drawable> {
        val bitmap = bitmapTranscoder.transcode(toTranscode, options).get()
        // Passing the resources lets the drawable take the screen density from them.
        return SimpleResource(BitmapDrawable(context.resources, bitmap))
    }
}
