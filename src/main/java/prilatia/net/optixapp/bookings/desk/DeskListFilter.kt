/*
 * Text filter for the desk selection adapter that keeps items whose availability title contains
 * the query, ignoring case. It takes a snapshot of adapter.items at construction and again in
 * resetState. Filtering always searches that snapshot, and publishing writes either the matches or
 * the snapshot back into adapter.items. Call resetState after loading new data, or the next
 * publish replaces it.
 */
package prilatia.net.optixapp.bookings.desk

import android.widget.Filter

import prilatia.net.optixapp.bookings.model.AvailableResourceListItem

class DeskListFilter(private val adapter: MultiDeskSelectionActivity.DeskSelectionAdapter) {

    private var originals: List<AvailableResourceListItem> = adapter.items

    /**
     * Each access returns a new Filter instance.
     */
    val filter get() = FilterImpl()

    fun resetState() {
        originals = adapter.items
    }

    fun originals(): List<AvailableResourceListItem> {
        return originals
    }


    inner class FilterImpl : Filter() {
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            @Suppress("UNCHECKED_CAST")
            adapter.items = (results?.values as List<AvailableResourceListItem>?) ?: originals
            adapter.notifyDataSetChanged()
        }

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val query = constraint.toString()

            val results = FilterResults()

            if (query.isEmpty()) {
                results.values = null
            }
            else {
                val finalQuery = query.toLowerCase()
                // Items with a null title never match. For example, the query "Desk" becomes
                // "desk" and matches the title "Hot Desk A".
                val resultList = originals.filter { it.availability.title?.toLowerCase()?.contains(finalQuery) ?: false }
                results.values = resultList
            }

            return results
        }
    }
}
