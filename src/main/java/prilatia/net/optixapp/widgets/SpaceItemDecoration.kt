/*
 * Sets each item's offsets along the list's axis. Every item gets space before it, except the
 * first, which gets edgeSpace, and only the last item gets edgeSpace after it. A horizontal
 * LinearLayoutManager uses left and right; any other layout manager uses top and bottom.
 */
package prilatia.net.optixapp.widgets

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts space between the items of a linear list, and edgeSpace before the first and after the
 * last item.
 */
class SpaceItemDecoration @JvmOverloads constructor(private val space: Int, private val edgeSpace: Int = space) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position, for example one being removed, keeps whatever offsets
        // it already has.
        if (position == RecyclerView.NO_POSITION) return
        val first = if (position == 0) edgeSpace else space
        // Example: space 8, edgeSpace 16 and three items give tops 16, 8, 8 and bottoms 0, 0, 16.
        // A single item gets 16 on both sides.
        val last = if (position == state.itemCount - 1) edgeSpace else 0
        if ((parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL) {
            outRect.left = first
            outRect.right = last
        } else {
            outRect.top = first
            outRect.bottom = last
        }
    }
}
