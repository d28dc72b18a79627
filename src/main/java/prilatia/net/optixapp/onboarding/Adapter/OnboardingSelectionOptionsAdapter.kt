/*
 * Shows a list of option rows in a RecyclerView, either all radio rows or all check-box rows
 * depending on the type given at construction. Each user selection is reported to the hosting
 * fragment through ProfileOptionEvents. In single-selection mode, the adapter keeps one radio
 * checked by remembering the last checked button and unchecking it when another is checked. The
 * adapter never changes an item's selected flag, so keeping the selection state is up to the
 * fragment.
 */
package prilatia.net.optixapp.onboarding.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R

class OnboardingSelectionOptionsAdapter(fragment: Fragment,
                                     private val mOptionItemsList: List<SelectionOptionItem>,
                                     val type: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(fragment.context)
    /**
     * The cast throws ClassCastException at construction if the fragment does not implement
     * ProfileOptionEvents.
     */
    private val delegate: ProfileOptionEvents = fragment as ProfileOptionEvents
    /**
     * Shared by all single-selection rows, so that checking a new row can uncheck the previous
     * one.
     */
    var lastCheckedItem: RadioButton? = null

    companion object {
        val SINGLE_SELECTION_ITEM = 0
        val MULTI_SELECTION_ITEM = 1
    }

    /**
     * Returns null instead of throwing when the position is out of range, e.g. position 5 on a
     * 3-item list.
     */
    fun getItemAt(position: Int): Any? {
        return try {
            mOptionItemsList.get(position)
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    override fun getItemCount(): Int {
        return mOptionItemsList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SINGLE_SELECTION_ITEM) {
            val view = inflater.inflate(R.layout.onboarding_list_item_w_radio_title, parent, false)
            SingleSelectionCellViewHolder(view)
        } else if (viewType == MULTI_SELECTION_ITEM) {
             val view = inflater.inflate(R.layout.onboarding_list_item_w_selection_title, parent, false)
             MultiSelectionCellViewHolder(view)
        } else {
            // Reached for any view type other than 0 or 1.
            throw IllegalArgumentException("Unknown item view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: SelectionOptionItem = mOptionItemsList[holder.getAdapterPosition()]

        if (holder is SingleSelectionCellViewHolder) {
            holder.titleTextView.setText(item.title)
            // The old listener is removed before restoring the bound state, so setting
            // item.selected does not call the delegate.
            holder.radioButton.setOnCheckedChangeListener(null)
            holder.radioButton.setChecked(item.selected)
            if (item.selected) {
                lastCheckedItem = holder.radioButton
            }

            // A tap on the row selects its radio button; the change listener does the rest
            holder.itemView.setOnClickListener {
                holder.radioButton.setChecked(true)
            }

            holder.radioButton.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!isChecked) return@setOnCheckedChangeListener
                if (lastCheckedItem != null && buttonView != lastCheckedItem) {
                    lastCheckedItem?.setChecked(false)
                }
                lastCheckedItem = buttonView as RadioButton
                // Single-selection mode always reports true, since a radio is never reported as
                // deselected.
                delegate.onOptionItemClicked(item, true)
            }
        }

        if (holder is MultiSelectionCellViewHolder) {
            holder.titleTextView.setText(item.title)
            // Cleared for the same reason as in the single-selection branch: binding must not
            // notify the delegate.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.setChecked(item.selected)

            // A tap on the row toggles its check box; the change listener notifies the delegate
            holder.itemView.setOnClickListener {
                holder.checkBox.isChecked = !holder.checkBox.isChecked
            }

            holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                delegate.onOptionItemClicked(item, isChecked)
            }
        }
    }

    /**
     * Every position returns the same type, so the whole list uses one row layout.
     */
    override fun getItemViewType(position: Int): Int {
        return type
    }

    class SingleSelectionCellViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        val radioButton: RadioButton = itemView.findViewById(R.id.radioButton) as RadioButton
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView) as TextView
    }

    class MultiSelectionCellViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        val checkBox: CheckBox = itemView.findViewById(R.id.checkBoxButton) as CheckBox
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView) as TextView

    }

    interface ProfileOptionEvents {
        fun onOptionItemClicked(item: SelectionOptionItem, selected: Boolean)
    }

    /**
     * selected only sets a row's initial checked state when it is bound.
     */
    class SelectionOptionItem constructor(val title: String, val selected: Boolean)
}
