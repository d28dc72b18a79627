/*
 * Rasterizes a parsed SVG into an ARGB_8888 bitmap for Glide. The size comes from the document
 * width and height, or from the view box when either of those is not positive. The SVG is rendered
 * to a picture of that size and then drawn into a new bitmap.
 */
package prilatia.net.optixapp.utilities.svg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.PictureDrawable
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder
import com.caverock.androidsvg.SVG

/**
 * Converts an SVG resource to a [Bitmap].
 */
class SvgBitmapTranscoder : ResourceTranscoder<SVG, Bitmap> {

    override fun transcode(toTranscode: Resource<SVG>, options: Options): Resource<Bitmap> {
        // Render the SVG to a picture and draw it into a bitmap.
        val svg = toTranscode.get()

        val docWidth = svg.documentWidth.toInt()
        // A non-positive width falls back to the view box span, truncated by toInt. For example,
        // left 0 and right 24.5 give 24 pixels.
        val targetWidth = if (docWidth > 0) {
            docWidth
        } else {
            (svg.documentViewBox.right - svg.documentViewBox.left).toInt()
        }

        val docHeight = svg.documentHeight.toInt()
        val targetHeight = if (docHeight > 0) {
            docHeight
        } else {
            (svg.documentViewBox.bottom - svg.documentViewBox.top).toInt()
        }

        // The picture is recorded at the bitmap's own size, so drawing it fills the bitmap one to
        // one.
        val picture = svg.renderToPicture(targetWidth, targetHeight)
        val pictureBackedDrawable = PictureDrawable(picture)

        val bitmap = Bitmap.createBitmap(
            targetWidth,
            targetHeight,
            Bitmap.Config.ARGB_8888
        )
        // The Canvas wraps the bitmap, so drawing the picture writes straight into its pixels.
        Canvas(bitmap).drawPicture(pictureBackedDrawable.picture)
        return SimpleResource(bitmap)
    }
}
