/*
 * Parses an input stream into an SVG object for Glide and stamps the requested target size onto
 * it. SvgBitmapTranscoder then renders at that size whenever it is positive.
 */
package prilatia.net.optixapp.utilities.svg

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import java.io.IOException
import java.io.InputStream

/**
 * Decodes an SVG internal representation from an [java.io.InputStream].
 */
class SvgDecoder : ResourceDecoder<InputStream, SVG> {

    /**
     * Accepts every stream, so any source routed to this decoder is parsed as SVG.
     */
    override fun handles(source: InputStream, options: Options): Boolean {
        // TODO: Can we tell?
        return true
    }

    override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<SVG> {
        try {
            val svg: SVG = SVG.getFromInputStream(source)
            // A positive value here overrides the file's own size in SvgBitmapTranscoder. A
            // non-positive value sends the transcoder to the view box.
            svg.documentWidth = width.toFloat()
            svg.documentHeight = height.toFloat()
            return SimpleResource(svg)
        } catch (ex: SVGParseException) {
            // Parse errors are rethrown as IOException, the failure type that decode declares.
            throw IOException("Cannot load SVG from stream", ex)
        }
    }
}
