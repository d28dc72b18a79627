/*
 * Displays one pill-shaped label inflated from chip_view. A ChipType and a selected flag choose
 * its look and behaviour. Every change of title, type or selection goes through updateLayout. That
 * method stores the three values, sets the text and clickability, and paints the selected or plain
 * background. The type then overrides the background, icon and click handler. Click handlers read
 * the listener only when tapped, so setOnChipListener may be called before or after the chip is
 * set up.
 */
package prilatia.net.optixapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.AppUtil

class ChipView : FrameLayout {

    // Keep Variables
    var chipSelected = false
        // Assigning repaints the chip (JVM name apart from setChipSelected below).
        @JvmName("selectChip") set(value) {
            // Only a real change repaints. updateLayout itself assigns this property, so a change
            // made through setChip or setChipSelected runs updateLayout twice; the nested run
            // finds the field already equal and stops.
            if (field != value) { field = value; updateLayout(title, type, value) }
        }
    /**
     * Null until setOnChipListener is called; every handler checks it at tap time, so taps before
     * then are ignored.
     */
    private var listener: ChipActionListener? = null
    var type = ChipType.CHIP_TYPE_NORMAL
        private set
    var title = ""
        private set

    interface ChipActionListener {

        fun onChipDeleteClicked(title: String)

        fun onChipAddClicked(title: String)

        fun onChipClicked(title: String, type: ChipType)

    }

    /**
     * Each constant carries the same integer as the matching companion constant; for example,
     * CHIP_TYPE_DATE_FILTER has type 11.
     */
    enum class ChipType(val type: Int) {
        CHIP_TYPE_NORMAL(1),
        CHIP_TYPE_DELETE(2),
        CHIP_TYPE_ADD(3),
        CHIP_TYPE_BOOKING_TIME(4),
        CHIP_TYPE_BOOKING_PEOPLE(5),
        CHIP_TYPE_BOOKING_MORE_FILTER(6),
        CHIP_TYPE_BOOKING_AMENITIES_FILTER(7),
        CHIP_TYPE_BOOKING_CLEAR_FILTER(8),
        CHIP_TYPE_USER_PRESENCE(9),
        CHIP_TYPE_USER_SKILLS(10),
        CHIP_TYPE_DATE_FILTER(11)
    }

    /**
     * When inflated from XML, the chip starts as an empty, unselected normal chip until setChip
     * supplies content.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, "", ChipType.CHIP_TYPE_NORMAL)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) // Constructor for attributes
            : super(context, attrs, defStyleAttr) {
        init(context, "", ChipType.CHIP_TYPE_NORMAL)
    }

    // If type is not passed, the chip is created as a normal chip
    constructor(
        context: Context, title: String,
        type: ChipType = ChipType.CHIP_TYPE_NORMAL
    ) : super(context) {
        init(context, title, type)
    }

    fun setOnChipListener(listener: ChipActionListener) {
        this.listener = listener
    }

    private fun init(context: Context, title: String, type: ChipType) {
        // Must run before updateLayout, which looks up the inflated children by id.
        inflate(context, R.layout.chip_view, this)
        updateLayout(title, type, chipSelected)
    }

    // Update layout based on type & Selected State
    private fun updateLayout(title: String, type: ChipType, chipSelected: Boolean) {
        val backgroundLayout = findViewById<ViewGroup>(R.id.chip_background)
        // Set Text
        this.title = title
        val chipTextView = findViewById<TextView>(R.id.option_name)
        chipTextView.text = title
        // Caps the text width at 400 px less than the screen width; for example, 680 px on a 1080
        // px screen.
        chipTextView.maxWidth = AppUtil.getScreenWidth(context) - 400
        this.type = type

        // Update Image
        val deleteImageView = findViewById<ImageView>(R.id.option_circle_image_view)

        // Only delete, add and clear-filter chips make the whole view clickable here. Date-filter
        // chips turn it on in the second when. All other types leave clicks to the background
        // layout's listener.
        when (type) {
            ChipType.CHIP_TYPE_DELETE -> {
                isClickable = true; isFocusable = true
            }

            ChipType.CHIP_TYPE_ADD -> {
                isClickable = true; isFocusable = true
            }

            ChipType.CHIP_TYPE_BOOKING_CLEAR_FILTER -> {
                isClickable = true; isFocusable = true
            }

            else -> {
                isClickable = false; isFocusable = false
            }
        }

        // Update background when selected / not
        this.chipSelected = chipSelected
        // Selection sets the base colours, but the type switch below may overwrite them: a delete
        // chip always looks selected, and a clear-filter chip has no background.
        if (chipSelected) {
            backgroundLayout.setBackgroundResource(R.drawable.chip_selected_background)
            chipTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            backgroundLayout.setBackgroundResource(R.drawable.chip_background)
            chipTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
        }

        when (type) {
            ChipType.CHIP_TYPE_DELETE -> {
                backgroundLayout.setBackgroundResource(R.drawable.chip_selected_background)
                chipTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
                deleteImageView.setBackgroundResource(R.drawable.ic_close_small)
                deleteImageView.visibility = View.VISIBLE
                // Delete is reported only from the icon, not the chip body, with the title passed
                // to this call.
                deleteImageView.setOnClickListener {
                    if (listener != null) listener!!.onChipDeleteClicked(title)
                }
            }

            ChipType.CHIP_TYPE_ADD -> {
                deleteImageView.setBackgroundResource(R.drawable.ic_add_small)
                deleteImageView.visibility = View.VISIBLE
                backgroundLayout.setOnClickListener {
                    if (listener != null) listener!!.onChipAddClicked(title)
                }
            }

            ChipType.CHIP_TYPE_NORMAL -> {
                deleteImageView.visibility = View.GONE
                // Removes any handler left by an earlier type, so a chip reused as normal stops
                // reporting body clicks.
                backgroundLayout.setOnClickListener(null)
                backgroundLayout.isClickable = false
            }

            ChipType.CHIP_TYPE_BOOKING_CLEAR_FILTER -> {
                deleteImageView.visibility = View.GONE
                // Resource 0 removes the background drawable, leaving text padded 4 dp on the top,
                // right and bottom.
                backgroundLayout.setBackgroundResource(0)
                chipTextView.setPadding(0, 0, 0, 0)
                backgroundLayout.setPadding(
                    0,
                    AppUtil.dpToPixel(4f),
                    AppUtil.dpToPixel(4f),
                    AppUtil.dpToPixel(4f)
                )
                backgroundLayout.setOnClickListener {
                    if (listener != null) listener!!.onChipClicked(title, type)
                }
            }

            ChipType.CHIP_TYPE_DATE_FILTER -> {
                val layoutParams = LinearLayout.LayoutParams(
                    AppUtil.dpToPixel(40f),
                    AppUtil.dpToPixel(40f)
                )
                backgroundLayout.layoutParams = layoutParams
                deleteImageView.visibility = View.GONE
                chipTextView.setPadding(0, 0, 0, 0)
                isClickable = true
                isFocusable = true
                backgroundLayout.setOnClickListener {
                    if (listener != null) listener!!.onChipClicked(title, type)
                }
            }

            else -> {
                // The remaining types (booking time, people, more filter, amenities, presence and
                // skills) hide the icon and report body clicks together with their type.
                deleteImageView.visibility = View.GONE
                backgroundLayout.setOnClickListener {
                    if (listener != null) listener!!.onChipClicked(title, type)
                }
            }
        }
    }

    /////// Helper Functions \\\\\\\

    fun setChip(
        title: String, type: ChipType,
        chipSelected: Boolean = this.chipSelected
    ) {
        // Leaving chipSelected out keeps the current selection, so only the title and type change.
        updateLayout(title, type, chipSelected)
    }

    fun setChipSelected(chipSelected: Boolean) {
        updateLayout(title, type, chipSelected)
    }

    fun setMoreFilterNumber(filterNumber: Int) {

        val deleteImageView = findViewById<ImageView>(R.id.option_circle_image_view)
        // The count text is always updated, but it is shown only for more-filter and user-skills
        // chips, where it replaces the icon.
        val numberTextView = findTextView(this, R.id.option_number_textview)
        numberTextView.text = filterNumber.toString()
        if (type === ChipType.CHIP_TYPE_BOOKING_MORE_FILTER || type === ChipType.CHIP_TYPE_USER_SKILLS) {
            deleteImageView.visibility = View.GONE
            numberTextView.visibility = View.VISIBLE
        }
        // Every call marks the chip selected, even when the count is 0.
        setChipSelected(true)
    }

    /**
     * STATIC VARIABLES
     */

    companion object {
        /**
         * Integer mirrors of ChipType.type for callers that work with plain ints.
         */
        const val CHIP_TYPE_NORMAL = 1
        const val CHIP_TYPE_DELETE = 2
        const val CHIP_TYPE_ADD = 3
        const val CHIP_TYPE_BOOKING_TIME = 4
        const val CHIP_TYPE_BOOKING_PEOPLE = 5
        const val CHIP_TYPE_BOOKING_MORE_FILTER = 6
        const val CHIP_TYPE_BOOKING_AMENITIES_FILTER = 7
        const val CHIP_TYPE_BOOKING_CLEAR_FILTER = 8
        const val CHIP_TYPE_USER_PRESENCE = 9
        const val CHIP_TYPE_USER_SKILLS = 10
        const val CHIP_TYPE_DATE_FILTER = 11
    }
}
