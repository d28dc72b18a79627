/*
 * Holds the event names passed to Analytics.trackEvent, which forwards each string unchanged as
 * both the Answers custom event name and the Firebase event name.
 */
package prilatia.net.optixapp.utilities.analytics

class Events {
    companion object {
        const val SCHEDULE_MEETING = "schedule_meeting"
        const val CHECK_IN = "check_in"
        const val CANCEL_CHECK_IN = "cancel_check_in"
        const val BOOKED_SPACE = "book_space"
        const val REPORT_ISSUE = "report_issue"
        const val SEND_MESSAGE = "send_message"
        const val PAY_INVOICE = "pay_invoice"
        const val SWITCH_VENUE_LOCATION = "switch_venue_location"

        /**
         * Feed events, sent by FeedItemEventTracker; some carry a feed_item_type attribute, and
         * the rest are sent without parameters.
         */
        const val FEED_ITEM_CLICKED = "feed_item_clicked"
        const val FEED_ITEM_LIKED = "feed_item_liked"
        const val FEED_DETAIL_OPENED = "feed_item_detail_opened"
        const val FEED_ITEM_POST_CREATED = "feed_item_post_created"
        const val FEED_ITEM_COMMENT_CREATED = "feed_item_comment_created"
        const val FEED_ITEM_COMMENT_DELETED = "feed_item_comment_deleted"
        const val FEED_ITEM_DELETED = "feed_item_deleted"
        const val FEED_ITEM_USER_CLICKED = "feed_item_user_clicked"
    }
}
