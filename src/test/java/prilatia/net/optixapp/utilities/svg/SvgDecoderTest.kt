/*
 * Checks the SVG decoder and the bitmap transcoder: a small SVG is decoded at a requested size and
 * drawn, and input that is not SVG fails with IOException.
 */
package prilatia.net.optixapp.utilities.svg

import com.bumptech.glide.load.Options
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SvgDecoderTest {

    private val svg = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='10 10 100 50'>" +
        "<rect x='10' y='10' width='100' height='50' fill='#ff0000'/></svg>"

    @Test
    fun svgIconIsDecodedAndDrawnAtTheRequestedSize() {
        // The viewBox is 100 by 50, and the bitmap must come out at the requested 48 by 24, the
        // same 2:1 ratio.
        val resource = SvgDecoder().decode(svg.byteInputStream(), 48, 24, Options())
        val bitmap = SvgBitmapTranscoder().transcode(resource, Options()).get()
        assertEquals(48, bitmap.width)
        assertEquals(24, bitmap.height)
    }

    @Test(expected = IOException::class)
    fun streamThatIsNoSvgFailsWithIOException() {
        SvgDecoder().decode("not an svg".byteInputStream(), 10, 10, Options())
    }
}
