/*
 * ImageView extensions and helpers that load images through Glide. loadUrlCenterCrop and the
 * avatar helpers pass the URL through asHttpUrl first; loadSVG first registers, once per process,
 * an SVG decoder and transcoder in Glide's registry so SVG data can become a Drawable. The avatar
 * helpers return at once on a null view and use the blue avatar drawable as placeholder and on
 * error.
 */
package prilatia.net.optixapp.utilities

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.caverock.androidsvg.SVG
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.svg.SvgDecoder
import prilatia.net.optixapp.utilities.svg.SvgDrawableTranscoder
import java.io.InputStream

fun ImageView.loadCenterCrop(url: String?) {
    Glide.with(this).load(url).centerCrop().into(this)
}

/**
 * Loads only http(s) URLs; anything else clears the image.
 */
fun ImageView.loadUrlCenterCrop(url: String?) {
    val httpUrl = url.asHttpUrl()
    if (httpUrl == null) {
        // Clearing cancels any pending Glide request for this view, so an older load cannot later
        // put its image back.
        Glide.with(this).clear(this)
        setImageDrawable(null)
    } else {
        loadCenterCrop(httpUrl)
    }
}

/**
 * Written only under registerSvg's lock, and set only after both registry calls return, so a
 * registration that throws is tried again on the next call.
 */
private var svgRegistered = false

@Synchronized
private fun registerSvg(context: Context) {
    if (svgRegistered) return
    Glide.get(context).registry
            .register(SVG::class.java, Drawable::class.java, SvgDrawableTranscoder(context.applicationContext))
            .append(InputStream::class.java, SVG::class.java, SvgDecoder())
    svgRegistered = true
}

fun ImageView.loadSVG(url: String?) {
    registerSvg(context)
    Glide.with(this).load(url).into(this)
}

fun loadUserAvatar(imageView: ImageView?, url: String?, size: Int) {
    if (imageView == null) return
    // override(size) requests a size x size image, which CircleCrop then cuts to a circle.
    Glide.with(imageView).load(url.asHttpUrl()).override(size).transform(CircleCrop())
            .placeholder(R.drawable.sd_avatar_blue).error(R.drawable.sd_avatar_blue).into(imageView)
}

/**
 * A square avatar with rounded corners. Without an http(s) URL the initials of the names are drawn
 * instead, or the default avatar when there are none.
 */
fun loadSquareAvatar(imageView: ImageView?, url: String?, size: Int, userId: Int, firstName: String?, lastName: String?) {
    if (imageView == null) return
    val httpUrl = url.asHttpUrl()
    if (httpUrl != null) {
        // The corner radius is an eighth of the size but at least 1 px: size 96 gives 12, size 4
        // gives 1 rather than 0.
        Glide.with(imageView).load(httpUrl).override(size).transform(RoundedCorners(maxOf(1, size / 8)))
                .placeholder(R.drawable.sd_avatar_blue).error(R.drawable.sd_avatar_blue).into(imageView)
        return
    }
    // Example: firstName " ann " and lastName null give "a"; a blank name adds no letter because
    // firstOrNull returns null after trimming.
    val initials = listOfNotNull(firstName, lastName).mapNotNull { it.trim().firstOrNull() }.joinToString("")
    if (initials.isEmpty()) {
        imageView.setImageResource(R.drawable.sd_avatar_blue)
    } else {
        // The last argument is a text size of 14 sp; upper-casing happens inside
        // getBitmapFromInitial.
        imageView.setImageBitmap(InitialAvatarImage.getBitmapFromInitial(imageView.context, userId, initials, size, 14))
    }
}
