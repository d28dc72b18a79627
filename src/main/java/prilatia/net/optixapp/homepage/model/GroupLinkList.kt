/*
 * Holds only string constants that name link paths for the user account, products, messages,
 * issues, bookings, check-ins, the community directory, teams and the venue. The class has no
 * state or methods, so its values are read through the companion.
 */
package prilatia.net.optixapp.homepage.model

class GroupLinkList {

    companion object {
        const val GROUP_LINK_USER_PROFILE = "user/profile"
        const val GROUP_LINK_WIFI_CONNECT = "wifi/connect"
        const val GROUP_LINK_USER_PAYMENT_METHOD = "user/payment-methods"
        const val GROUP_LINK_USER_INVOICE = "invoices"
        const val GROUP_LINK_USER_SETTING = "user/edit"
        const val GROUP_LINK_USER_PLAN = "plans"
        const val GROUP_LINK_PRODUCTS_HOME = "products/home"
        const val GROUP_LINK_PRODUCTS_COLLECTION = "products/collection"
        /**
         * Unlike the others, this value ends in "?", so an exact equality test matches only this
         * text with nothing after it.
         */
        const val GROUP_LINK_CANVAS = "canvas?"
        const val GROUP_LINK_CHAT_MESSAGE = "messages"
        const val GROUP_LINK_CHAT_CREATE = "messages/create"
        const val GROUP_LINK_CREATE_REPORT = "issues/create" //posting an issue
        const val GROUP_LINK_BOOK_DESK = "bookings/create/desk"
        const val GROUP_LINK_BOOK_ROOM = "bookings/create/room"
        const val GROUP_LINK_CHECK_IN = "check-ins/create"
        const val GROUP_LINK_USER_DIRECTORY = "community/directory"
        const val GROUP_LINK_TEAM_DIRECTORY = "community/directory/teams"
        const val GROUP_LINK_VENUE_PROFILE = "venue/profile"
        const val GROUP_LINK_TEAM_LIST = "teams"
        /**
         * Desk and room bookings each have a past path and a future path; the BOOK_ pair below
         * holds the room paths.
         */
        const val GROUP_LINK_DESK_PAST = "bookings/desk/past"
        const val GROUP_LINK_DESK_FUTURE = "bookings/desk/future"
        const val GROUP_LINK_BOOK_PAST = "bookings/room/past"
        const val GROUP_LINK_BOOK_FUTURE = "bookings/room/future"
    }
}
