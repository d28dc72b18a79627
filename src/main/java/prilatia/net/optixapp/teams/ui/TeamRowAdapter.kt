/*
 * Binds a flat list of Row values as section titles (view type 0) or avatar rows (view type 1),
 * chosen by Row.header. Assigning rows refreshes the whole list. Only avatar rows get a subtitle,
 * an avatar, a highlight and the onClick callback.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.InitialAvatarImage
import prilatia.net.optixapp.utilities.isHttpUrl

/**
 * Rows of the team screens: section titles, and avatar rows with a title and a subtitle.
 */
class TeamRowAdapter(private val context: Context, private val onClick: (Row) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * checked is the only mutable field. A checked row is drawn on the grey filler background.
     */
    class Row(val title: String, val subtitle: String = "", val image: String? = null, val id: Int = 0,
              val item: Any? = null, val header: Boolean = false, var checked: Boolean = false)

    var rows: List<Row> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = if (rows[position].header) 0 else 1

    /**
     * The holder keeps no view references, so each bind looks its views up again.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(LayoutInflater.from(context)
            .inflate(if (viewType == 0) R.layout.list_section_w_title else R.layout.list_item_w_avatar_title_subtitle, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.titleTextView).text = row.title
        // Headers stop here, after the title, so they get no subtitle, no avatar and no click
        // listener.
        if (row.header) return
        view.findViewById<TextView>(R.id.subtitleTextView).text = row.subtitle
        val avatar = view.findViewById<ImageView>(R.id.avatarImageView)
        // isHttpUrl chooses between loading the image address and drawing an initial seeded by id
        // from the title's first character.
        if (row.image.isHttpUrl()) {
            AppUtil.loadImage(context, avatar, row.image, 0, null)
        } else {
            avatar.setImageBitmap(InitialAvatarImage.getBitmapFromInitial(context, row.id, row.title.take(1), AppUtil.dpToPixel(40f), 14))
        }
        // 0 clears the colour, so a recycled view does not keep an earlier row's highlight.
        view.setBackgroundColor(if (row.checked) ContextCompat.getColor(context, R.color.grey_filler) else 0)
        // The listener captures this row and is set anew on every bind.
        view.setOnClickListener(View.OnClickListener { onClick(row) })
    }
}
