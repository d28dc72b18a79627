/*
 * Month-and-year picker list. Init builds a consecutive run of months that starts
 * numHistoricalMonths before the current month, holds numHistoricalMonths + numFutureMonths + 1
 * entries, and is computed in the given timezone. Each row shows a three-letter month name and the
 * year, and is highlighted when its month and year match selectedYMD. Tapping a row notifies the
 * listener first, then moves selectedYMD and rebinds every row. positionForSelectedDate returns
 * the index of the highlighted month.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.DateYMD

class DateMonthYearAdapter(
    val context: Context,
    val timezone: TimeZone,
    val numFutureMonths: Int,
    val numHistoricalMonths: Int,
    val selectedDate: Date?,
    val listener: DateMonthYearAdapterActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    /**
     * Readable from outside but set only here and by a row tap. It starts at selectedDate, or at
     * the current moment when none is given.
     */
    var selectedYMD: DateYMD
        private set
    private val list: ArrayList<DateYMD>

    init {
        inflater = LayoutInflater.from(context)
        val calendar = AppUtil.getCalendarInstance(timezone)
        selectedYMD = if (selectedDate == null) {
            DateYMD(
                calendar,
                Date()
            )
        } else {
            DateYMD(
                calendar,
                selectedDate
            )
        }
        val now = DateYMD(
            timezone,
            Date()
        )
        val cal = AppUtil.getCalendarInstance(timezone)
        // DateYMD.month counts from 1 while Calendar months count from 0, hence the extra -1. A
        // negative month rolls back into earlier years on a lenient Calendar. For example, March
        // (3) with 6 historical months gives 3 - 1 - 6 = -4, which becomes September of the
        // previous year.
        cal.set(
            now.year,
            now.month - 1 - numHistoricalMonths, 1
        ) //Set to start x months prior to 1st of month
        val uiData = ArrayList<DateYMD>()
        // The range is inclusive, so 6 historical and 12 future months give 19 entries, with the
        // current month at index 6.
        for (monthCounter in 0..numFutureMonths + numHistoricalMonths) {
            uiData.add(
                DateYMD(
                    cal,
                    cal.time
                )
            )
            // Because the day was set to 1, each step lands on the first of the next month and
            // never skips a short month.
            cal.add(Calendar.MONTH, 1) //Increase the month by 1
        }
        list = uiData
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.recycler_month_picker_item, parent, false)
        return DateMonthYearViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DateMonthYearViewHolder) {
            val date = list[position]
            holder.dateMonthTextView.text = AppUtil.month3Letters(context, date.month - 1)
            holder.dateYearTextView.text = date.year.toString()
            // Only month and year are compared; the day held in selectedYMD plays no part.
            if (date.month == selectedYMD.month && date.year == selectedYMD.year) {
                holder.dateMonthTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.dateYearTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.selectedBackground.visibility = View.VISIBLE
            } else {
                holder.dateMonthTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.black_secondary
                    )
                )
                holder.dateYearTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.black_secondary
                    )
                )
                holder.selectedBackground.visibility = View.GONE
            }
            // A fresh listener is set on every bind, so the lambda captures the date of the
            // position now shown.
            holder.itemView.setOnClickListener {
                listener.onItemClicked(date)
                selectedYMD = date
                // A full refresh is needed so the previously highlighted row loses its colours and
                // background as the new one gains them.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Linear scan by month and year. It returns -1 when the selected month lies outside the built
     * range, such as a selectedDate older than numHistoricalMonths.
     */
    internal fun positionForSelectedDate(): Int {
        for (i in 0 until list.size) {
            if (list[i].month == selectedYMD.month && list[i].year == selectedYMD.year) {
                return i
            }
        }
        return -1
    }

    private class DateMonthYearViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A missing id in recycler_month_picker_item makes the cast fail when the holder is
         * created.
         */
        val dateMonthTextView: TextView = itemView.findViewById<View>(R.id.monthTextView) as TextView
        val dateYearTextView: TextView = itemView.findViewById<View>(R.id.yearTextView) as TextView
        val selectedBackground: View = itemView.findViewById<View>(R.id.backgroundView)
    }

    interface DateMonthYearAdapterActionListener {
        fun onItemClicked(date: DateYMD)
    }
}
