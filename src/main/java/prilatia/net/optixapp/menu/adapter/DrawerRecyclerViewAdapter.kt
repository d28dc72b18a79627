/*
 * Renders NavigationItem rows using each item's type as its view type. Callers set the badge
 * counts through public fields and setPresenceItemCount, but neither these nor swapItems notify
 * the adapter, so new values appear only after the caller refreshes it. Taps on every row go to
 * the single MenuItemClickListener. SpaceDecorator reads the adapter's items to find where
 * sections begin.
 */
package prilatia.net.optixapp.menu.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.InitialAvatarImage

/**
 * Side menu list: the user header, menu entries with their warning badges, and the version footer.
 */
class DrawerRecyclerViewAdapter(private val context: Context, private var items: List<NavigationItem>) :
        RecyclerView.Adapter<DrawerRecyclerViewAdapter.ViewHolder>() {

    interface MenuItemClickListener {
        fun onItemClick(item: NavigationItem)
    }

    var unreadMessagesCount = 0
    var overdueInvoicesCount = 0
    var pendingPlansCount = 0
    var unverifiedItemWarning = false
    private var presenceItemCount = 0
    private var listener: MenuItemClickListener? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Menu rows have iconImageView and the header has avatarImageView, so one field covers
         * both. The bare type 4 spacer has neither, which leaves every field null.
         */
        val imageView: ImageView? = view.findViewById(R.id.iconImageView) ?: view.findViewById(R.id.avatarImageView)
        val titleTextView: TextView? = view.findViewById(R.id.titleTextView)
        val subtitleTextView: TextView? = view.findViewById(R.id.subtitleTextView)
        val badgeTextView: TextView? = view.findViewById(R.id.amountTextView)
    }

    /**
     * Leaves a gap filled with the colour above the first row of each menu section.
     */
    class SpaceDecorator(color: Int) : RecyclerView.ItemDecoration() {
        private val paint = Paint().apply { this.color = color }
        /**
         * Computed once, so the offset and the painted band always share the same height.
         */
        private val space = AppUtil.dpToPixel(16f)

        private fun startsSection(view: View, parent: RecyclerView): Boolean {
            val adapter = parent.adapter as? DrawerRecyclerViewAdapter ?: return false
            val position = parent.getChildAdapterPosition(view)
            // Position 0 never starts a section, so no gap is added above the first row. A removed
            // view's -1 also fails, and the bound check guards the items lookup. Only type 1 items
            // marked isFirstSectionRow qualify.
            return position > 0 && position < adapter.itemCount && adapter.items[position].let { it.type == 1 && it.isFirstSectionRow }
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (startsSection(view, parent)) outRect.top = space
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                // The band covers the full width from space pixels above the child's top down to
                // its top. For example, with space 48 and top 300 it fills 252 to 300.
                if (startsSection(child, parent)) c.drawRect(0f, (child.top - space).toFloat(), parent.width.toFloat(), child.top.toFloat(), paint)
            }
        }
    }

    fun setMenuItemClickListener(listener: MenuItemClickListener) {
        this.listener = listener
    }

    fun swapItems(items: List<NavigationItem>) {
        this.items = items
    }

    fun setPresenceItemCount(count: Int) {
        presenceItemCount = count
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        // Type 2 is the user header, 3 a title-only row and 4 an empty view as tall as the active
        // booking panel. Any other type, including 1, uses the icon row with a badge.
        val view = when (viewType) {
            2 -> inflater.inflate(R.layout.list_item_w_avatar_title_subtitle, parent, false)
            3 -> inflater.inflate(R.layout.list_item_w_title, parent, false)
            4 -> View(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        context.resources.getDimensionPixelSize(R.dimen.active_booking_bottom_panel_height))
            }
            else -> inflater.inflate(R.layout.list_item_w_icon_title_subtitle_amount, parent, false)
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        when (item.type) {
            2 -> {
                // Blank name parts are dropped before joining, so an empty first name gives just
                // the last name with no leading space.
                holder.titleTextView?.text = listOf(item.firstname, item.lastname).filter { it.isNotBlank() }.joinToString(" ")
                holder.subtitleTextView?.text = item.email
                holder.imageView?.let {
                    // For a default photo, a 40dp bitmap is drawn from userId and the initial.
                    // Otherwise the URL is loaded with a blue avatar placeholder.
                    if (User.isUsingDefaultPhoto(item.imageUrl)) {
                        it.setImageBitmap(InitialAvatarImage.getBitmapFromInitial(context, item.userId,
                                User.getInitial(item.firstname, item.lastname, item.email), AppUtil.dpToPixel(40f), 14))
                    } else {
                        AppUtil.loadImage(context, it, item.imageUrl, R.drawable.sd_avatar_blue, null)
                    }
                }
            }
            3 -> holder.titleTextView?.text = item.title
            1 -> {
                holder.titleTextView?.text = item.title
                holder.subtitleTextView?.visibility = View.GONE
                // An iconRes of 0 or less leaves the image view as it is.
                if (item.iconRes > 0) holder.imageView?.setImageResource(item.iconRes)
                val badge = badgeFor(item.title)
                holder.badgeTextView?.text = badge
                holder.badgeTextView?.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.alert_red))
                holder.badgeTextView?.visibility = if (badge.isEmpty()) View.GONE else View.VISIBLE
            }
        }
        // Set on every row type, including the header, footer and spacer. With no listener set,
        // the tap does nothing.
        holder.itemView.setOnClickListener { listener?.onItemClick(item) }
    }

    private fun badgeFor(title: String): String {
        // Badges match the item's visible title against the drawer strings, so a row gets a count
        // only if its title equals one of them exactly. For example, an invoices row with
        // overdueInvoicesCount 3 shows "3".
        val count = when (title) {
            context.getString(R.string.drawer_item_contact_host) -> unreadMessagesCount
            context.getString(R.string.drawer_item_invoices) -> overdueInvoicesCount
            context.getString(R.string.drawer_item_plans) -> pendingPlansCount
            context.getString(R.string.drawer_item_beacons) -> presenceItemCount
            // Payment methods shows "!" instead of a number, returning directly from inside the
            // when.
            context.getString(R.string.drawer_item_payment_methods) -> return if (unverifiedItemWarning) "!" else ""
            else -> 0
        }
        // A zero or negative count gives an empty badge, which hides it.
        return if (count > 0) count.toString() else ""
    }
}
