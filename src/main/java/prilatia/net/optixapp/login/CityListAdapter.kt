/*
 * Shows city items in a RecyclerView, each row the platform two-line list item with the title in
 * its first text view and the subtitle in its second. setCities swaps in a whole new list and
 * redraws every row. The one click listener given at construction is shared by all rows, and
 * getCity maps a row position back to its item.
 */
package prilatia.net.optixapp.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * City predictions of the city search, one row each with the city and its region.
 */
class CityListAdapter(context: Context, private val listener: View.OnClickListener) : RecyclerView.Adapter<CityListAdapter.ViewHolder>() {

    class CityItem(val title: String, val subTitle: String)

    private val inflater = LayoutInflater.from(context)
    private var cities: List<CityItem> = emptyList()

    /**
     * Throws for a position outside the current list, for example a position kept from before
     * setCities swapped in a shorter list.
     */
    fun getCity(position: Int): CityItem = cities[position]

    fun setCities(cities: List<CityItem>) {
        this.cities = cities
        // No diff is worked out, so every visible row is rebound, even when only one city changed.
        notifyDataSetChanged()
    }

    /**
     * The listener is attached once, when the cell is inflated; recycled cells keep it, so binding
     * never has to set it again.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false).apply { setOnClickListener(listener) })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = cities[position].title
        holder.subTitle.text = cities[position].subTitle
    }

    override fun getItemCount(): Int = cities.size

    class ViewHolder(cell: View) : RecyclerView.ViewHolder(cell) {
        val title: TextView = cell.findViewById(android.R.id.text1)
        val subTitle: TextView = cell.findViewById(android.R.id.text2)
    }
}
