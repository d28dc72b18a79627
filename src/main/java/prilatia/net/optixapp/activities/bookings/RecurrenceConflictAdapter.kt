/*
 * Shows recurrence conflict timestamps in a RecyclerView, one row per entry, each formatted as a
 * date string through AppUtil. Every row shows its bottom divider except the last, so the list
 * ends without a trailing border.
 */
package prilatia.net.optixapp.activities.bookings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findTextView

class RecurrenceConflictAdapter(val context: Context, private val recurrenceConflicts: ArrayList<Int>)
    : RecyclerView.Adapter<RecurrenceConflictAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * The divider is set back to VISIBLE before the last-row check because a recycled holder may
     * still have it hidden from an earlier last-position bind; with 3 items only position 2 hides
     * it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val timestamp = recurrenceConflicts[position]

        // Set data to UI elements
        holder.titleTextView.text = AppUtil.dateStringDDDDMMMMDDYY(context, timestamp)

        // Section visibility logic
        holder.bottomLine.visibility = View.VISIBLE

        // bottom border gets hidden if this is the last element
        if (position == itemCount - 1) {
            holder.bottomLine.visibility = View.GONE
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root = inflater.inflate(R.layout.list_item_dense_w_icon_title, parent, false)
        return ViewHolder(root)
    }

    override fun getItemCount(): Int {
        return recurrenceConflicts.size
    }

    /**
     * Looks up the title and divider views once per holder, so binding never has to search the
     * layout again.
     */
    class ViewHolder(cell: View) : RecyclerView.ViewHolder(cell) {
        val titleTextView = cell.findTextView(R.id.titleTextView)
        val bottomLine = cell.findViewById<View>(R.id.sectionBottomBorder)
    }

}
