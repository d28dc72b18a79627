/*
 * Backs a ListView of payment cards, optionally with a radio button on each row for picking one.
 * Assigning cards or selectedPmId redraws the list, so callers only set these properties and never
 * notify the adapter themselves.
 */
package prilatia.net.optixapp.payments.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Card rows: "<type> ending <last4>", the expiry and whether it is the default or unverified. With
 * selectable set, the card with selectedPmId is checked.
 */
class PaymentCardsAdapter(context: Context, private val selectable: Boolean) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    var cards: List<PaymentMethod> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * -1 selects no row; each card's pmId is compared against this value on every redraw.
     */
    var selectedPmId = -1
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getCount() = cards.size

    override fun getItem(position: Int) = cards[position]

    /**
     * The card's pmId serves as the row id.
     */
    override fun getItemId(position: Int) = cards[position].pmId.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val card = cards[position]
        // Recycled rows are refilled completely, so no value carries over from a previous card.
        val view = convertView ?: inflater.inflate(R.layout.list_item_payment_card, parent, false)
        view.findViewById<RadioButton>(R.id.radioButton).apply {
            visibility = if (selectable) View.VISIBLE else View.GONE
            isChecked = card.pmId == selectedPmId
        }
        view.findViewById<ImageView>(R.id.iconImageView).setImageResource(AppUtil.getCardImageResource(card))
        view.findViewById<TextView>(R.id.titleTextView).text = "${card.typeName} ending ${card.last4}"
        // Month 3 prints as 03; " · Default" and " · Unverified" are appended when they apply.
        view.findViewById<TextView>(R.id.subtitleTextView).text = String.format("Expires %02d/%d", card.expMonth, card.expYear) +
                (if (card.defaultCard) " · Default" else "") + (if (card.isVerified) "" else " · Unverified")
        return view
    }
}
