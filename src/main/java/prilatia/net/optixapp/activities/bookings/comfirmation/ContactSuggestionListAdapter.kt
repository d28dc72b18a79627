/*
 * An adapter over the latest contact list, where every count, item and position is read through
 * shown: the contacts minus those in the selected set. Choosing or dropping a suggestion changes
 * just that set. A new contact list therefore keeps the earlier exclusions. Each change calls
 * notifyDataSetChanged.
 */
package prilatia.net.optixapp.activities.bookings.comfirmation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItemType
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.loadCenterCrop

/** Invitee suggestions of the last search, leaving out the contacts already chosen or excluded. */
class ContactSuggestionListAdapter(private val context: Context) : BaseAdapter() {

    private var contacts = ArrayList<ContactItem>()
    private val selected = LinkedHashSet<ContactItem>()
    /**
     * Filtered again on every access, so each getCount, getItem and getView call walks the whole
     * list.
     */
    private val shown get() = contacts.filter { it !in selected }

    fun showContactList(contactItems: ArrayList<ContactItem>) {
        // The given list is kept as the adapter's data.
        contacts = contactItems
        notifyDataSetChanged()
    }

    fun addSelectedSuggestion(item: ContactItem) {
        selected.add(item)
        notifyDataSetChanged()
    }

    fun removeSelectedSuggestion(item: ContactItem) {
        selected.remove(item)
        notifyDataSetChanged()
    }

    fun getFirstContactItem(): ContactItem? = shown.firstOrNull()

    override fun getCount() = shown.size

    override fun getItem(position: Int): ContactItem = shown[position]

    /**
     * The id equals the position, so ids shift whenever the filtered list changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_w_avatar_title_subtitle, parent, false)
        val item = getItem(position)
        view.findViewById<TextView>(R.id.titleTextView).text = item.displayName
        view.findViewById<TextView>(R.id.subtitleTextView).text = when (item.type) {
            // Phone contacts show the email, or the phone number when there is no email; team
            // suggestions show a fixed label; all others show the email.
            ContactItemType.PHONE_CONTACTS -> item.emailAddress ?: item.phoneNumber
            ContactItemType.SUGGESTION_CONTACTS -> context.getString(R.string.invitee_suggestion_team)
            else -> item.emailAddress
        }
        val avatar = view.findViewById<ImageView>(R.id.avatarImageView)
        // The avatar is cleared for values that are not http URLs, so a reused row keeps no
        // earlier picture.
        if (item.imagePath.isHttpUrl()) avatar.loadCenterCrop(item.imagePath) else avatar.setImageDrawable(null)
        return view
    }
}
