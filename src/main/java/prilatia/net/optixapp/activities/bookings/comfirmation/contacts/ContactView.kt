/*
 * A TextView chip for one ContactItem that shows its display name. Its background follows the
 * selected state, so a single setSelected call both marks the chip and repaints it.
 */
package prilatia.net.optixapp.activities.bookings.comfirmation.contacts

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import prilatia.net.optixapp.R

/** An invitee chip; a selected chip (about to be removed) shows highlighted. */
class ContactView(context: Context, val contactItem: ContactItem) : AppCompatTextView(context) {

    init {
        text = contactItem.displayName
        // This is 8 dp in pixels, for example 16 px at density 2; the left and right sides get
        // twice that.
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad * 2, pad, pad * 2, pad)
        updateBackground()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        updateBackground()
    }

    private fun updateBackground() {
        setBackgroundResource(if (isSelected) R.drawable.chip_selected_background else R.drawable.chip_background)
    }
}
