/*
 * Turns a fixed list of MainOptionItem into ListView rows. Header items use a title-only layout,
 * and the rest use an avatar, title and subtitle layout. The two view types let the list recycle
 * each layout only for its own kind of row.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadUserAvatar

/**
 * Rows of the payment methods overview: group headers, then the personal or team method with its
 * default card; an unverified method is flagged in red.
 */
class MainPaymentMethodsAdapter(private val context: Context, private val items: List<MainOptionItem>) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int) = if (isHeader(position)) 0 else 1

    /**
     * Headers are disabled, so tapping them does nothing.
     */
    override fun isEnabled(position: Int) = !isHeader(position)

    private fun isHeader(position: Int) = items[position].itemType == MainOptionItem.MainOptionItemType.Header

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        if (isHeader(position)) {
            val view = convertView ?: inflater.inflate(R.layout.list_section_dense_w_title, parent, false)
            view.findViewById<TextView>(R.id.titleTextView).text = item.title
            return view
        }
        val view = convertView ?: inflater.inflate(R.layout.list_item_w_avatar_title_subtitle, parent, false)
        view.findViewById<TextView>(R.id.titleTextView).text = item.title
        val subtitle = view.findViewById<TextView>(R.id.subtitleTextView)
        // An unverified item wraps its subtitle in a formatted string and turns red; text and
        // colour are both reset on each bind, so recycled rows don't keep them.
        subtitle.text = if (item.unverified) context.getString(R.string.payment_method_unverified, item.subtitle) else item.subtitle
        subtitle.setTextColor(ContextCompat.getColor(context, if (item.unverified) R.color.alert_red else R.color.black_secondary))
        val avatar = view.findViewById<ImageView>(R.id.avatarImageView)
        // A positive imageRes wins; otherwise the image is loaded from imageUrl at 40dp converted
        // to pixels.
        if (item.imageRes > 0) avatar.setImageResource(item.imageRes) else loadUserAvatar(avatar, item.imageUrl, AppUtil.dpToPixel(40f))
        return view
    }
}
