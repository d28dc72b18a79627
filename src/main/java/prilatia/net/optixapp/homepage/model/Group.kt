/*
 * Base class holding the header fields that the group subclasses pass up, with the group type
 * constants and a factory for InvalidGroup.
 */
package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.Expose

open class Group(
    @Expose val type: String,
    @Expose val title: String?,
    @Expose val description: String?,
    @Expose val linkTarget: String?,
    @Expose val linkText: String?,
    @Expose val pinned: Boolean?
) {

    companion object {

        /**
         * Returns a fresh InvalidGroup on each call; removeInvalidGroupsFromSection filters these
         * out of sections.
         */
        fun invalid(): InvalidGroup {
            return InvalidGroup()
        }

        const val TYPE_PROFILE_LIST = "profile-list"
        const val TYPE_PROFILE_THUMBNAILS = "profile-thumbnail"
        const val TYPE_ARTICLES = "articles"
        const val TYPE_ACTIONS = "actions"
        const val TYPE_SECTIONS = "section"
        const val TYPE_PRODUCTS = "products"
        const val TYPE_PROFILE_CARDS = "profile-card"
        const val TYPE_BOOKABLE = "bookable"
        const val TYPE_UNKNOWN = "unknown"
        const val TYPE_BOOKING = "bookings"
    }

    var sectionGroupIdentifier: String? = null

}
