/*
 * Adapter for the desk listing that shows each desk's title, available count, a status line and an
 * optional thumbnail. The selected timestamp and each slot's start and end are turned into minutes
 * of the day in the venue timezone. If a slot starts at the selected minute, the status shows a
 * generic available label for slots over two hours, or the slot's length otherwise. If it starts
 * at any other minute, the status shows that start time. All rows share one click listener, and
 * callers use getItem with the row's position to find the desk.
 */
package prilatia.net.optixapp.bookings.desk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadCenterCrop
import prilatia.net.optixapp.utilities.setText

class DeskListingListAdapter(private val context: Context,
                             private val data: List<AvailableResourceListItem>,
                             private val listener: View.OnClickListener,
                             selectedTimestamp: Int)
        : RecyclerView.Adapter<DeskListingListAdapter.DeskViewHolder>() {

    private val timezone = AppUtil.getVenueTimezone(context)
    /**
     * Computed once at construction, so a different selection needs a new adapter.
     */
    private val selectedTimeMinutes = AppUtil.getDayMinutes(context, selectedTimestamp, timezone)
    private val inflater = LayoutInflater.from(context)


    class DeskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.workspaceTitleView)
        val numTextView: TextView = itemView.findViewById(R.id.numTextView)
        val workspaceImageView: ImageView = itemView.findViewById(R.id.workspaceMainImageView)
        val statusTextView: TextView = itemView.findViewById(R.id.statusTextView)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeskViewHolder {
        val view = inflater.inflate(R.layout.workspace_desk_item, parent, false)
        val holder = DeskViewHolder(view)
        holder.itemView.setOnClickListener(listener)
        return holder
    }

    override fun onBindViewHolder(holder: DeskViewHolder, position: Int) {
        val item = data[position]

        holder.titleTextView.setText(item.availability.title, context.getString(R.string.desk_list_adapter_no_title))

        // A missing count is shown as 1.
        val availableCount = item.availability.availableWorkspacesCount ?: 1
        holder.numTextView.text = context.getString(R.string.desksListing_available_count_label, availableCount)

        // Date milliseconds are divided by 1000 and cast to Int, the same seconds form as
        // selectedTimestamp.
        val startMinutes = AppUtil.getDayMinutes(context, (item.availability.times.start.getTime() / 1000).toInt(), timezone)
        // End time goes through the hour-0-as-24 helper so that a midnight end counts as the end
        // of the day when start is subtracted. For example, a start of 1320 and a midnight end
        // give 120 minutes.
        val endMinutes = AppUtil.getDayMinutesWithHour0As24(context, (item.availability.times.end.getTime() / 1000).toInt(), timezone)

        if (selectedTimeMinutes == startMinutes) {
            val slotDurationMinutes = endMinutes - startMinutes

            // Exactly 120 minutes is not over two hours, so it shows the duration. A 150-minute
            // slot shows the generic label, and a 90-minute slot shows its duration string.
            if (slotDurationMinutes > TimeUnit.HOURS.toMinutes(2))
                holder.statusTextView.text = context.getString(R.string.generic_available)

            else
                holder.statusTextView.text = AppUtil.durationToMidString(context, slotDurationMinutes)
        }
        else {
            // Slots that do not start at the selected minute show their start time instead of a
            // length.
            holder.statusTextView.text = AppUtil.timeString(context, startMinutes)
        }

        val imageUrl = item.availability.image?.thumb

        // With no thumbnail, the literal string "null", or a URL that is not http(s), the image
        // view is left untouched.
        if (imageUrl.isNullOrEmpty() || imageUrl == "null")
            return

        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))
            holder.workspaceImageView.loadCenterCrop(imageUrl)
    }

    /**
     * Lets the shared click listener resolve a row's position to its desk.
     */
    fun getItem(position: Int): AvailableResourceListItem {
        return data[position]
    }
}
