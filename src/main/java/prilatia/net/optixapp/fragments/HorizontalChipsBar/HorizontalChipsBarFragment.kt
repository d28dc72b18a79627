/*
 * Keeps a list of chip entries and draws them as ChipViews in a padded row inside a scroll view
 * that has no scroll bar. setChips stores the list and rebuilds the row. A tap marks only the
 * tapped entry as selected, rebuilds the row and then reports the entry through onChipSelected.
 * The entries are mutable and held by reference, so selection changes are written into the items
 * the caller passed in.
 */
package prilatia.net.optixapp.fragments.HorizontalChipsBar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.widgets.ChipView

/**
 * A horizontally scrolling row of chips, one selected at a time.
 */
class HorizontalChipsBarFragment : Fragment() {

    /**
     * A chip: its title, the id reported on selection and whether it is selected.
     */
    data class ChipItemData(val title: String, val id: String, var selected: Boolean)

    /**
     * This is invoked after the row has been rebuilt, with the entry that was tapped.
     */
    var onChipSelected: ((ChipItemData) -> Unit)? = null
    private var chips: List<ChipItemData> = emptyList()
    private var row: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = AppUtil.dpToPixel(8f)
        row = LinearLayout(inflater.context).apply { setPadding(padding, padding, padding, padding) }
        // Chips set before the view existed are drawn here, because bind returns early while row
        // is null.
        bind()
        return HorizontalScrollView(inflater.context).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        }
    }

    fun setChips(items: List<ChipItemData>) {
        chips = items
        bind()
    }

    private fun bind() {
        val layout = row ?: return
        layout.removeAllViews()
        for (item in chips) {
            val chip = ChipView(layout.context, item.title)
            chip.setChipSelected(item.selected)
            chip.isClickable = true
            chip.setOnClickListener {
                // This uses identity comparison, so two equal data-class entries are never both
                // selected.
                chips.forEach { it.selected = it === item }
                bind()
                onChipSelected?.invoke(item)
            }
            layout.addView(chip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = AppUtil.dpToPixel(8f) })
        }
    }
}
