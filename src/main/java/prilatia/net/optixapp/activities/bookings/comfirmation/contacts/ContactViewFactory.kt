/*
 * Makes one ContactView per ContactItem and sets that same item as the view's tag.
 */
package prilatia.net.optixapp.activities.bookings.comfirmation.contacts

import android.content.Context

class ContactViewFactory(private val context: Context) {
    fun createView(contactItem: ContactItem) = ContactView(context, contactItem).apply { tag = contactItem }
}
