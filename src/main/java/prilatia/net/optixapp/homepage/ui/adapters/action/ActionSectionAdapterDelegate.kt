/*
 * Binds a list of action tiles into one section of a GroupItemRecyclerView, and uses a full-size
 * layout when the section holds exactly one item. onCreateViewHolder inflates the layout, and
 * onBindViewHolder hands the item at the position to ActionItemViewHolder, which sets title, icon,
 * background and click handling. The items list is read at both stages, so the single-item check
 * and the two-item sizing follow the list size at that moment.
 */
package prilatia.net.optixapp.homepage.ui.adapters.action

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.getColorCompat
import prilatia.net.optixapp.utilities.loadSVG

class ActionSectionAdapterDelegate(
        private var items: List<ActionItemUIModel>,
        private val onClickListener: GroupItemRecyclerView.OnGroupItemClickListener<ActionItemUIModel>?
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(getLayoutId(), parent, false)
        return ActionItemViewHolder(itemView = view)
    }

    /**
     * The layout is chosen from the current count each time a holder is created.
     */
    private fun getLayoutId(): Int {
        return if (isSingleItem()) {
            R.layout.list_item_homepage_action_full_size
        } else {
            R.layout.list_item_homepage_action
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        (holder as ActionItemViewHolder).bind(
                item = items[position],
                isSingleItem = isSingleItem(),
                onClickListener = onClickListener
        )
        // With two items, each one takes half the screen width minus a margin
        if (items.size == 2) {
            holder.itemView.apply {
                val parentWidth = AppUtil.getScreenWidth(context)
                val margin = AppUtil.dpToPixel(20F)
                // With a screen width of 1080 px and a margin of 60 px, each tile gets 1080 / 2 -
                // 60 = 480 px; integer division drops the half pixel of an odd width.
                val width = parentWidth / 2
                // If the view has no layout params yet, the width is left unset.
                layoutParams?.width = width - margin
            }
        }
    }

    private fun isSingleItem() = itemCount() == 1

    override fun itemCount(): Int = items.size

    class ActionItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findTextView(R.id.titleTextView)
        val iconImageView: ImageView = itemView.findImageView(R.id.iconImageView)

        fun bind(
                item: ActionItemUIModel,
                isSingleItem: Boolean,
                onClickListener: GroupItemRecyclerView.OnGroupItemClickListener<ActionItemUIModel>?
        ) {
            titleTextView.text = getItemTitle(item)
            bindIcon(item, isSingleItem)
            // A new listener is set on every bind so a click reports the item now bound; with a
            // null onClickListener a tap does nothing.
            itemView.setOnClickListener(View.OnClickListener { onClickListener?.onItemClicked(item) })
            // Only a CardView root gets the item's background colour; other root views keep their
            // own background.
            if (itemView is CardView) {
                (itemView as CardView).setCardBackgroundColor(itemView.context.getColorCompat(item.backgroudColor))
            }
        }

        private fun bindIcon(item: ActionItemUIModel, isSingleItem: Boolean) {
            (item as? ActionItemUIModel.CanvasAction)?.image?.let {
                iconImageView.clearColorFilter()
                iconImageView.loadSVG(it)
                return
            }
            // Every other item, including a CanvasAction without an image (whose icons are the
            // default 0), gets the accent colour drawn over the icon's shape by SRC_ATOP.
            val color = ContextCompat.getColor(iconImageView.context, R.color.colorAccent)
            val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            iconImageView.colorFilter = colorFilter
            if (isSingleItem) {
                iconImageView.setImageResource(item.iconLarge)
            } else {
                iconImageView.setImageResource(item.icon)
            }
        }


        private fun getItemTitle(item: ActionItemUIModel): String {
            // CheckIn titles come from string resources picked by check-in state, since its title
            // property is the empty default.
            return if (item is ActionItemUIModel.CheckIn) {
                val string = if (item.isCheckedIn) R.string.checked_in else R.string.check_in
                itemView.context.getString(string)
            } else {
                item.title
            }
        }
    }
}
