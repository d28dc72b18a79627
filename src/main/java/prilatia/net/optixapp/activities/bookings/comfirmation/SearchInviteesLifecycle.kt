/*
 * Contract for invitee search: the view model takes a search string, and the view shows contacts
 * or an error built from a string resource plus details.
 */
package prilatia.net.optixapp.activities.bookings.comfirmation

import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.utilities.Lifecycle

interface SearchInviteesLifecycle {

    interface View : Lifecycle.View {
            fun showContactList(contactItems: ArrayList<ContactItem>)
            fun showError(messageResource: Int, errorDetailsTitle: String, errorDetails: String?)
    }


    interface ViewModel : Lifecycle.ViewModel {
        fun searchVenues(searchValue: String)
    }
}
