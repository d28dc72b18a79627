/*
 * Base RecyclerView adapter for desk selection rows. It inflates one row layout, attaches the
 * three shared listeners to each new holder, and sends both full and partial binds into the single
 * abstract onBind. Subclasses fill in the row content. The listener fields are read only when a
 * holder is created, so they must be set before rows are laid out. Code that replaces items must
 * also make its own notify call.
 */
package prilatia.net.optixapp.bookings.desk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R

abstract class AbsDeskListAdapter<ITEM> constructor(context: Context, var items: List<ITEM> = emptyList())
    : RecyclerView.Adapter<AbsDeskListAdapter.Holder>() {

    private val inflater = LayoutInflater.from(context)

    var itemClickListener: View.OnClickListener? = null
    var itemCheckedListener: CompoundButton.OnCheckedChangeListener? = null
    var showMoreCallback: View.OnClickListener? = null // optional


    /**
     * payloads is null for a full bind. For a partial rebind it is a copy of RecyclerView's
     * non-empty list.
     */
    abstract fun onBind(holder: Holder, item: ITEM, payloads: List<Any>?)

    /**
     * Has no fields, so only its type can identify it in a payload list.
     */
    class ItemCheckedPayload

    override fun onBindViewHolder(holder: Holder, position: Int) {
        onBind(holder, items[position], null)
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        // RecyclerView passes an empty list when no payload applies, and this maps it to the
        // full-bind case.
        onBind(holder, items[position], if (payloads.isEmpty()) null else payloads.toList())
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.list_item_desk_selection, parent, false)
        val holder = Holder(view)
        // Later changes to the listener fields do not reach holders that already exist.
        holder.itemView.setOnClickListener(itemClickListener)
        holder.checkbox.setOnCheckedChangeListener(itemCheckedListener)
        holder.moreButton.setOnClickListener(showMoreCallback)

        return holder
    }


    class Holder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)
        val titleTextView: TextView = itemView.findViewById(R.id.textView)
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val moreButton: ImageView = itemView.findViewById(R.id.buttonMore)
    }
}
