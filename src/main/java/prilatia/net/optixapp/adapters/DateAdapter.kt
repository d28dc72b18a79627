/*
 * Shows dates as day cells and tracks one selected day, compared by calendar day in the given
 * timezone rather than by exact time. Binding colours and highlights the cell that matches the
 * selection. A tap replaces the selection, redraws every cell and then reports the tapped Date to
 * the callback, which stays null until a screen sets it.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.DateYMD

/**
 * A horizontal row of days (weekday and day of month); tapping one selects it and reports it.
 */
class DateAdapter(
    private val context: Context,
    private val timezone: TimeZone,
    private val dates: ArrayList<Date>,
    selectedDate: Date
) : RecyclerView.Adapter<DateAdapter.DateViewHolder>() {

    interface DateAdapterCallback {
        fun dateSelected(date: Date)
    }

    @JvmField
    var callback: DateAdapterCallback? = null

    private var selected = DateYMD(timezone, selectedDate)
    /**
     * The formatter uses the same timezone as the DateYMD values, so the weekday label and the day
     * number describe the same day.
     */
    private val weekday = SimpleDateFormat("EEE", Locale.getDefault()).apply { timeZone = timezone }
    private val inflater = LayoutInflater.from(context)

    class DateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val weekdayTextView: TextView = itemView.findViewById(R.id.monthTextView)
        val dayTextView: TextView = itemView.findViewById(R.id.yearTextView)
        val background: View = itemView.findViewById(R.id.backgroundView)
    }

    /** Position of the selected day, or -1 when it is not in the list. */
    fun getSelectedStartTimeIndex(): Int = dates.indexOfFirst { DateYMD(timezone, it).isEqual(selected) }

    override fun getItemCount() = dates.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            DateViewHolder(inflater.inflate(R.layout.recycler_month_picker_item, parent, false))

    override fun onBindViewHolder(holder: DateViewHolder, position: Int) {
        val date = dates[position]
        val day = DateYMD(timezone, date)
        val isSelected = day.isEqual(selected)
        // Selected cells get white text over the visible background view; the others use the
        // secondary colour with the background hidden.
        val colour = ContextCompat.getColor(context, if (isSelected) R.color.white else R.color.black_secondary)
        holder.weekdayTextView.text = weekday.format(date)
        holder.dayTextView.text = day.day.toString()
        holder.weekdayTextView.setTextColor(colour)
        holder.dayTextView.setTextColor(colour)
        holder.background.visibility = if (isSelected) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            selected = day
            // A full redraw is needed because the previously selected cell, wherever it is, must
            // lose its highlight.
            notifyDataSetChanged()
            callback?.dateSelected(date)
        }
    }
}
