/*
 * Binds a mixed list to two layouts. The list holds HeaderItem, FooterItem, MultiOptionItem,
 * PropertyItem and Property rows, and any other object is shown by its text. onBindViewHolder
 * reduces each item to a title, a subtitle, an icon and clickable, highlight and bold flags, then
 * applies them all in one pass. Taps are forwarded to the context only when it implements
 * ProfileOptionEvents.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.Property

/**
 * Lists profile rows: headers, footers, property and multi-value rows. Taps on rows go to the
 * context's ProfileOptionEvents when editable.
 */
class ProfileOptionsAdapter @JvmOverloads constructor(
    private val context: Context,
    private val items: List<Any>,
    private val editable: Boolean = true
) : RecyclerView.Adapter<ProfileOptionsAdapter.ViewHolder>() {

    interface ProfileOptionEvents {
        fun onOptionItemClicked(title: String, position: Int)
        fun MultiOptionItemChanged(multiOptionItem: MultiOptionItem?)
    }

    /**
     * Marks the skills row as changed and not yet saved.
     */
    var skillsEditted = false

    /**
     * Null when the context does not implement the interface; taps are then ignored.
     */
    private val listener = context as? ProfileOptionEvents

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The views are nullable because findViewById returns null for a view the inflated layout
         * lacks, and the safe calls below skip them.
         */
        val iconImageView: ImageView? = view.findViewById(R.id.iconImageView)
        val titleTextView: TextView? = view.findViewById(R.id.titleTextView)
        val subtitleTextView: TextView? = view.findViewById(R.id.subtitleTextView)
    }

    fun getItemAt(position: Int): Any = items[position]

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is HeaderItem, is FooterItem -> 0
        else -> 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(context)
            .inflate(if (viewType == 0) R.layout.list_item_w_title else R.layout.list_item_w_icon_title_subtitle, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        var title = ""
        var subtitle = ""
        var iconRes = 0
        // Every row starts from the adapter's editable flag, and each branch can only keep it or
        // turn it off.
        var clickable = editable
        var highlight = false
        var bold = false
        when (item) {
            is HeaderItem -> {
                title = item.title
                bold = true
                clickable = false
            }
            is FooterItem -> {
                title = item.text
                clickable = false
            }
            is MultiOptionItem -> {
                title = item.title
                subtitle = item.subOptionsArray.joinToString(", ")
                iconRes = item.iconRes
                clickable = clickable && item.isEditable
                // Turns red only when highlighting is requested, the field is required and it is
                // still empty, e.g. a required skills row with no entries.
                highlight = item.highlightRequiredField && item.isRequired && item.subOptionsArray.isEmpty()
                // skillsEditted bolds the title of every MultiOptionItem, not just one row.
                bold = skillsEditted
            }
            is PropertyItem -> {
                title = item.title
                // Selected values take precedence; the item's own subtitle shows only while
                // nothing is selected.
                subtitle = item.getSelectedValuesAsString().ifEmpty { item.subtitle }
                iconRes = item.iconRes
                clickable = clickable && item.clickable
                highlight = item.highlightRequiredField && item.isRequired && item.getSelectedValuesAsString().isBlank()
            }
            is Property -> {
                title = item.label
                subtitle = item.value
                clickable = false
            }
            else -> title = item.toString()
        }
        holder.titleTextView?.text = title
        holder.titleTextView?.setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)
        holder.titleTextView?.setTextColor(ContextCompat.getColor(context, if (highlight) R.color.alert_red else R.color.black_primary))
        holder.subtitleTextView?.text = subtitle
        holder.subtitleTextView?.visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not a
        // row has an icon.
        holder.iconImageView?.visibility = if (iconRes > 0) View.VISIBLE else View.INVISIBLE
        if (iconRes > 0) holder.iconImageView?.setImageResource(iconRes)
        holder.itemView.isClickable = clickable
        // Rows that are not clickable get a null listener, so a recycled holder drops the previous
        // row's handler.
        holder.itemView.setOnClickListener(if (clickable) View.OnClickListener {
            // The position is read at tap time; NO_POSITION means the row is being removed or laid
            // out again, so the tap is dropped.
            val adapterPosition = holder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) listener?.onOptionItemClicked(title, adapterPosition)
        } else null)
    }
}
