/*
 * Builds a centred vertical stack in code: a 56dp icon, a bold 18sp title and a message in the
 * secondary colour. The three views start empty and are filled together by setMessageType from a
 * MessageType constant. Each constant bundles a drawable resource with a fixed title and message,
 * so every empty-state case shows the same text wherever it is used.
 */
package prilatia.net.optixapp.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Centred icon, title and message telling why a list or schedule is empty.
 */
class WarningMessageLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Titles and messages are literal strings, not string resources. Adding a case means adding a
     * constant with its icon and both texts.
     */
    enum class MessageType(val iconRes: Int, val title: String, val message: String) {
        NO_DESKS(R.drawable.ic_desks, "No desks available", "No desk is free for the selected time. Try another time or day."),
        NO_ROOMS(R.drawable.ic_rooms, "No rooms available", "No room is free for the selected time. Try another time or day."),
        NO_PAID_INVOICES(R.drawable.ic_invoices, "No paid invoices", "Invoices you have paid will show here."),
        NO_UNPAID_INVOICES(R.drawable.ic_invoices, "No unpaid invoices", "You have no invoices to pay."),
        VENUE_CLOSED(R.drawable.ic_clock, "Closed", "The location is closed on this day."),
        VENUE_OFF_DAY_LIMIT(R.drawable.ic_clock, "Too far ahead", "This day is beyond how far ahead this space can be booked."),
        VENUE_OFF_HOUR(R.drawable.ic_clock, "Outside opening hours", "The selected time is outside the location's opening hours.")
    }

    private val iconView = ImageView(context)
    private val titleView = TextView(context).apply {
        // typeface here is the TextView's current typeface, so its family is kept and bold is
        // added.
        setTypeface(typeface, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.black_primary))
    }
    private val messageView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val padding = AppUtil.dpToPixel(24f)
        // 24dp padding on every side keeps the centred content away from the edges.
        setPadding(padding, padding, padding, padding)
        val iconSize = AppUtil.dpToPixel(56f)
        // The icon has a fixed 56dp square size with 16dp below it. The title uses default layout
        // params, and the message has 8dp above it.
        addView(iconView, LayoutParams(iconSize, iconSize).apply { bottomMargin = AppUtil.dpToPixel(16f) })
        addView(titleView)
        addView(messageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = AppUtil.dpToPixel(8f) })
    }

    /**
     * Sets all three views at once, so switching types leaves nothing from the previous type.
     */
    fun setMessageType(type: MessageType) {
        iconView.setImageResource(type.iconRes)
        titleView.text = type.title
        messageView.text = type.message
    }
}
