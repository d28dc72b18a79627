/*
 * Abstract list adapter that shows each item's title beside an avatar. Subclasses supply the
 * title, the numeric id and the image URL. getView loads the URL when isHttpUrl accepts it, and
 * otherwise draws a bitmap from the title's first character. Items are read from the list given to
 * the constructor rather than from ArrayAdapter's own storage, which is why getCount and getItem
 * are overridden together.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.InitialAvatarImage
import prilatia.net.optixapp.utilities.isHttpUrl

abstract class AvatarTitleArrayAdapter<T>(
    context: Context,
    private val layoutResID: Int,
    data: List<T>
) : ArrayAdapter<T>(context, layoutResID) {
    private val items: List<T> = data

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): T {
        return items[position]
    }

    abstract fun getTitle(obj: T): String
    abstract fun getId(obj: T): Int
    abstract fun getImageUrl(obj: T): String

    fun getAvatarAcronym(obj: T): String {
        // Uses the first character of the title. An empty title makes substring(0, 1) throw
        // StringIndexOutOfBoundsException.
        return getTitle(obj).substring(0, 1)
    }

    /**
     * The bitmap is 36dp converted to pixels. The item's id is passed along with the letter.
     */
    private fun generateBitmapFromText(obj: T): Bitmap {
        return InitialAvatarImage.getBitmapFromInitial(
            context,
            getId(obj),
            getAvatarAcronym(obj),
            AppUtil.dpToPixel(36F),
            20
        )
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var mutableConvertView = convertView
        // Inflates only when no recycled row is offered. attachToRoot is false because the list
        // view adds the row itself.
        if (mutableConvertView == null) {
            val layoutInflater = LayoutInflater.from(context)
            mutableConvertView = layoutInflater.inflate(layoutResID, parent, false)
        }

        val item = getItem(position)
        // Both ids must exist in the layout. A missing one throws with the layout resource number
        // in the message, so a wrong layoutResID fails on the first row.
        val titleTextView =
            mutableConvertView.findViewById<TextView?>(R.id.titleTextView)
                ?: throw IllegalArgumentException("Title TextView not found in $layoutResID layout.")
        val imageView =
            mutableConvertView.findViewById<ImageView?>(R.id.avatarImageView)
                ?: throw IllegalArgumentException("Avatar ImageView not found in $layoutResID layout.")

        titleTextView.text = getTitle(item)
        // URLs that isHttpUrl rejects fall back to the generated letter avatar instead of a
        // network load.
        if (getImageUrl(item).isHttpUrl()) {
            AppUtil.loadImage(context, imageView, getImageUrl(item), 0, null)
        } else {
            imageView.setImageBitmap(generateBitmapFromText(item))
        }
        return mutableConvertView
    }
}
