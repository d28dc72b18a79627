package prilatia.net.optixapp.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.feed.adapter.FeedAdapter
import prilatia.net.optixapp.feed.model.BookingFeedItem
import prilatia.net.optixapp.feed.model.CreatePostFeedItem
import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.feed.model.LoadingFeedItem

/**
 * Adds vertical gaps between feed items and paints a background behind them.
 */
class FeedItemDecoration : RecyclerView.ItemDecoration {

    private val verticalSpacing: Int
    private val horizontalSpacing: Int
    private val context: Context?

    constructor(
        verticalSpaceInPx: Int,
        context: Context? = null
    ) {
        this.verticalSpacing = verticalSpaceInPx
        this.horizontalSpacing = 0
        this.context = context
    }

    /**
     * @param horizontalSpaceInPx spacing along the horizontal axis, in pixels
     */
    constructor(
        verticalSpaceInPx: Int,
        horizontalSpaceInPx: Int,
        context: Context? = null
    ) {
        this.verticalSpacing = verticalSpaceInPx
        this.horizontalSpacing = horizontalSpaceInPx
        this.context = context
    }

    /**
     * Retrieve any offsets for the given item. Each field of `outRect` specifies
     * the number of pixels that the item view should be inset by, similar to padding or margin.
     * The default implementation sets the bounds of outRect to 0 and returns.
     *
     *
     * If this ItemDecoration does not affect the positioning of item views, it should set
     * all four fields of `outRect` (left, top, right, bottom) to zero
     * before returning.
     *
     * @param outRect Rect to receive the output.
     * @param view    The child view to decorate
     * @param parent  RecyclerView this ItemDecoration is decorating
     * @param state   The current state of RecyclerView.
     */
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = 0
        outRect.right = 0
        // Half the spacing on each side makes two neighbours add up to the full gap. For example,
        // 16 px spacing gives 8 + 8 = 16 px between items.
        outRect.bottom = verticalSpacing / 2
        outRect.top = verticalSpacing / 2


        // Offsets depend on item type only with a FeedAdapter. Any other adapter gets the uniform
        // half spacing above.
        if (parent.adapter is FeedAdapter) {
            val feedAdapter = parent.adapter as FeedAdapter
            val feedItem: FeedItem? = feedAdapter.getItemAt(position)
            feedAdapter.getItemAt(position - 1)

            if (feedItem != null && feedItem is BookingFeedItem) {

                // A booking item holding fewer than two bookings sits flush against its
                // neighbours.
                if (feedItem.bookingInfos.size >= 2) {
                    outRect.top = verticalSpacing / 2
                    outRect.bottom = verticalSpacing / 2
                } else {
                    outRect.top = 0
                    outRect.bottom = 0
                }

                outRect.left = 0
                outRect.right = 0
            }

            /**
             * If the item present at the 0th position is an instance of CreatePostFeedItem
             * or LoadingFeedItem then we need not give any offset to the same
             */
            if (position == 0) {

                if (feedItem is CreatePostFeedItem) {
                    outRect.top = 0
                } else if (feedItem is LoadingFeedItem) {
                    outRect.top = 0
                } else {
                    outRect.top = verticalSpacing
                }
            }
        }
    }

    override fun onDraw(
        c: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Drawn before the items, so the colour shows through the gaps. Without a context nothing
        // is painted.
        if (context != null) {
            c.drawColor(ContextCompat.getColor(context, R.color.white_smoke))
        }
        super.onDraw(c, parent, state)
    }
}
