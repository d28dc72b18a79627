/*
 * A RecyclerView that shows one Group's items by handing all adapter work to a
 * GroupAdapterDelegate built by a registered DelegateFactory. Callers must call
 * registerDelegateFactory before setGroup. setGroup asks the factory for a delegate, installs it
 * in the single ItemsAdapter and rebinds, saving and restoring layout state around the swap.
 * Orientation is changed by replacing the layout manager, and SpaceItemDecoration reads that
 * orientation back to put a right gap between horizontal items. The view ignores requests to
 * scroll a rectangle onto the screen and disables nested scrolling.
 */
package prilatia.net.optixapp.homepage.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.GroupItem
import prilatia.net.optixapp.homepage.ui.adapters.ActionGroupItemAdapterDelegate
import prilatia.net.optixapp.utilities.dpToPx
import prilatia.net.optixapp.utilities.illegalState
import prilatia.net.optixapp.utilities.recyclerView.NonScrollableOnFocusedLinearLayoutManager

class GroupItemRecyclerView : RecyclerView {

    companion object {
        const val GROUP_ORIENTATION_HORIZONTAL = 1
        const val GROUP_ORIENTATION_VERTICAL = 2

        /**
         * Gap between neighbouring items in dp; init converts it to pixels with dpToPx before
         * giving it to SpaceItemDecoration.
         */
        const val ITEM_SPACING = 10f
    }

    private var delegateFactory: DelegateFactory? = null

    /**
     * SpaceItemDecoration reads this by casting its parent, so it must match the current layout
     * manager's direction.
     */
    private var groupOrientation = GROUP_ORIENTATION_HORIZONTAL

    /**
     * Created once in init and reused for every group; setGroup only swaps its delegate.
     */
    private lateinit var adapter: ItemsAdapter

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context) {
        adapter = ItemsAdapter()
        setGroupOrientation(GROUP_ORIENTATION_HORIZONTAL)
        addItemDecoration(SpaceItemDecoration(context.dpToPx(ITEM_SPACING).toInt()))

        isNestedScrollingEnabled = false
    }

    /**
     * Both overloads return false, so requests from children to scroll this list and bring a
     * rectangle into view have no effect.
     */
    override fun requestRectangleOnScreen(rectangle: Rect?): Boolean = false

    override fun requestRectangleOnScreen(rectangle: Rect?, immediate: Boolean): Boolean = false

    fun setLoading() {
    }

    /**
     * Any value other than GROUP_ORIENTATION_VERTICAL gives a horizontal layout. The old layout
     * manager's saved state is restored into the new one.
     */
    fun setGroupOrientation(groupOrientation: Int) {
        val parcelable = layoutManager?.onSaveInstanceState()
        if(groupOrientation == GROUP_ORIENTATION_VERTICAL) {
            layoutManager = NonScrollableOnFocusedLinearLayoutManager(context, VERTICAL, false)
        } else {
            layoutManager = NonScrollableOnFocusedLinearLayoutManager(context, HORIZONTAL, false)
        }

        if(parcelable != null) {
            layoutManager?.onRestoreInstanceState(parcelable)
        }
        this.groupOrientation = groupOrientation
    }

    fun registerDelegateFactory(factory: DelegateFactory?) {
        delegateFactory = factory
    }

    fun setGroup(group: Group) {
        // State is captured before the adapter is reassigned so it can be restored after the
        // rebind. A missing factory, or a factory that returns null, ends in an
        // IllegalStateException.
        val parcelable = layoutManager?.onSaveInstanceState()
        val delegate = delegateFactory?.createAdapterDelegate(context, group)
            ?: illegalState("Delegate factory is not registered. Register delegate factory by calling registerDelegateFactory(factory)")
        // The delegate setter already calls notifyDataSetChanged, so the whole list is refreshed
        // before setAdapter runs.
        adapter.delegate = delegate
        setAdapter(adapter)
        layoutManager?.onRestoreInstanceState(parcelable)
    }

    /**
     * Does nothing until a delegate exists. Otherwise the position travels as a partial-bind
     * payload, so the delegate's onBindViewHolder sees it in payloads rather than in the empty
     * list used for full binds.
     */
    fun showCheckInChange(adapterPosition: Int) {
        adapter.delegate ?: return

        adapter.notifyItemChanged(adapterPosition, ActionGroupItemAdapterDelegate.CheckInChangedPayload(adapterPosition))
    }

    /**
     * ItemsAdapter has a single view type, so onCreateViewHolder takes no type argument.
     */
    abstract class GroupAdapterDelegate {
        abstract fun onCreateViewHolder(parent: ViewGroup): ViewHolder
        abstract fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>)
        abstract fun itemCount(): Int

        open fun onViewAttachedToWindow(holder: ViewHolder) {
            //optional
        }

        open fun onViewDetachedFromWindow(holder: ViewHolder) {
            //optional
        }
    }

    interface OnGroupItemClickListener<T> {
        fun onItemClicked(item: T)
    }

    interface GroupItemClickListener {
        fun onGroupItemClicked(item: GroupItem)
        fun onGroupDeepLinkClicked(linkUrl: String)
    }

    interface DelegateFactory {
        fun createAdapterDelegate(context: Context, group: Group): GroupAdapterDelegate?
        var itemClickListener: GroupItemClickListener?
    }

    inner class ItemsAdapter : Adapter<RecyclerView.ViewHolder>() {

        /**
         * Assigning a new delegate refreshes the whole list at once.
         */
        var delegate: GroupAdapterDelegate? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            delegate?.onCreateViewHolder(parent) ?: throwDelegateEmpty()

        /**
         * Every override here except the attach and detach hooks throws when no delegate is set.
         * The adapter is attached only in setGroup, after a delegate has been assigned.
         */
        override fun getItemCount(): Int = delegate?.itemCount() ?: throwDelegateEmpty()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            delegate?.onBindViewHolder(holder, position, emptyList()) ?: throwDelegateEmpty()
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            delegate?.onBindViewHolder(holder, position, payloads) ?: throwDelegateEmpty()
        }

        /**
         * Attach and detach are optional delegate hooks, so a missing delegate is ignored here
         * instead of throwing.
         */
        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            delegate?.onViewAttachedToWindow(holder)
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            delegate?.onViewDetachedFromWindow(holder)
        }

        private fun throwDelegateEmpty(): Nothing {
            throw IllegalStateException("Delegate not set. You must first assign the delegate for this inner recycler view.")
        }

    }

    class SpaceItemDecoration(private val spacing: Int) : ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: State
        ) {
            // In horizontal mode, every item except the last gets spacing on its right; vertical
            // mode adds no gap. For example, with three items, positions 0 and 1 get the gap and
            // position 2 does not.
            val itemCount = parent.adapter?.itemCount ?: 0
            val currentPosition = parent.getChildAdapterPosition(view)
            if(currentPosition >= itemCount - 1) return
            // For items that reach this line, the cast means this decoration works only on a
            // GroupItemRecyclerView.
            if((parent as GroupItemRecyclerView).groupOrientation == GROUP_ORIENTATION_HORIZONTAL) {
                outRect.right = spacing
            }
        }
    }

}
