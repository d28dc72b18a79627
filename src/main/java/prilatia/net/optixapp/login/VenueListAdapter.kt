/*
 * Feeds a RecyclerView from a list that setVenues replaces as a whole. Venues use the platform
 * two-line row and separators the one-line row. Only venue rows get the click listener, which maps
 * a tapped row back through getItemFromPosition.
 */
package prilatia.net.optixapp.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.login.model.VenueListItem

/**
 * Venues to pick from: name and first location per row; a separator row heads the venues whose
 * access is still requested.
 */
class VenueListAdapter(private val context: Context, private val listener: View.OnClickListener) : RecyclerView.Adapter<VenueListAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private var venues: List<VenueListItem> = emptyList()

    /** The venue at a row, null for the separator or a position outside the list. */
    fun getItemFromPosition(position: Int): VenueListItem? = venues.getOrNull(position)?.takeUnless { it.isSeparator }

    fun setVenues(venues: List<VenueListItem>) {
        this.venues = venues
        notifyDataSetChanged()
    }

    /**
     * View type 1 means separator and 0 means venue. onCreateViewHolder uses it to pick the layout
     * and to decide whether to attach the listener.
     */
    override fun getItemViewType(position: Int): Int = if (venues[position].isSeparator) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val cell = inflater.inflate(if (viewType == 1) android.R.layout.simple_list_item_1 else android.R.layout.simple_list_item_2, parent, false)
        if (viewType == 0) cell.setOnClickListener(listener)
        return ViewHolder(cell)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val venue = venues[position]
        if (venue.isSeparator) {
            holder.title.text = context.getString(R.string.VenueListActivity_requested_venues)
            return
        }
        holder.title.text = venue.venueName
        val location = venue.locations.firstOrNull()
        // A pending request takes precedence: any positive requestedTimestamp shows the
        // access-requested text. Otherwise blank parts are dropped, so an address "1 Main St" with
        // no city shows just "1 Main St".
        holder.subTitle?.text = when {
            venue.requestedTimestamp > 0 -> context.getString(R.string.VenueListActivity_access_requested)
            location != null -> listOf(location.address, location.city).filterNot { it.isNullOrBlank() }.joinToString(", ")
            else -> ""
        }
    }

    override fun getItemCount(): Int = venues.size

    class ViewHolder(cell: View) : RecyclerView.ViewHolder(cell) {
        val title: TextView = cell.findViewById(android.R.id.text1)
        /**
         * Nullable because the separator's one-line layout has no text2.
         */
        val subTitle: TextView? = cell.findViewById(android.R.id.text2)
    }
}
