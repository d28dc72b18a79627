package prilatia.net.optixapp.activities.bookings.comfirmation.contacts

/** Where an invitee suggestion comes from: a member, a team mate, or the phone's contacts. */
enum class ContactItemType {
    PRILATIA_CONTACTS,
    SUGGESTION_CONTACTS,
    PHONE_CONTACTS
}
