/*
 * Turns feed interactions into named analytics events on the Analytics object passed in. Click and
 * like events attach a feed_item_type label derived from the item's class, and the detail event
 * attaches a flag. The rest send only the event name, which leaves Firebase with a null parameter
 * bundle.
 */
package prilatia.net.optixapp.utilities.analytics

import prilatia.net.optixapp.feed.model.ArticleFeedItem
import prilatia.net.optixapp.feed.model.BookingFeedItem
import prilatia.net.optixapp.feed.model.EventFeedItem
import prilatia.net.optixapp.feed.model.ExploreFeedItem
import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.feed.model.MessageFeedItem
import prilatia.net.optixapp.feed.model.ProfileFeedItem
import prilatia.net.optixapp.feed.model.WebsiteFeedItem
import prilatia.net.optixapp.feed.model.WelcomeFeedItem

class FeedItemEventTracker(private val analytics: Analytics) {

    /**
     * Compares the item's runtime simple name with each known feed item class. A matching class
     * gets a fixed snake_case label, so ArticleFeedItem gives "article", while any other subclass
     * is reported under its raw simple name.
     */
    private fun feedItemTypeAnalyticsTitle(item: FeedItem): String {
        var type = item::class.java.simpleName
        if (type == MessageFeedItem::class.java.simpleName) {
            type = "message"

        } else if (type == WebsiteFeedItem::class.java.simpleName) {
            type = "website_link"

        } else if (type == ArticleFeedItem::class.java.simpleName) {
            type = "article"

        } else if (type == EventFeedItem::class.java.simpleName) {
            type = "event"

        } else if (type == WelcomeFeedItem::class.java.simpleName) {
            type = "welcome_message"

        } else if (type == ProfileFeedItem::class.java.simpleName) {
            type = "complete_profile"

        } else if (type == ExploreFeedItem::class.java.simpleName) {
            type = "explore_space"

        } else if (type == BookingFeedItem::class.java.simpleName) {
            type = "upcoming_booking"
        }

        return type
    }

    fun onFeedItemClicked(item: FeedItem) {
        // hashMapOf builds a one-entry map that trackEvent copies into both the Firebase bundle
        // and the Answers attributes.
        val map : HashMap<String, String> = hashMapOf("feed_item_type" to feedItemTypeAnalyticsTitle(item))
        analytics.trackEvent(Events.FEED_ITEM_CLICKED, map)
    }

    fun onFeedItemLiked(item: FeedItem) {
        val map : HashMap<String, String> = hashMapOf("feed_item_type" to feedItemTypeAnalyticsTitle(item))
        analytics.trackEvent(Events.FEED_ITEM_LIKED, map)
    }

    fun onFeedDetailOpened(simpleAnimation: Boolean) {
        // The flag becomes "true" or "false" and is sent under the feed_item_type key.
        val valueSimpleAnimation = simpleAnimation.toString()
        val map : HashMap<String, String> = hashMapOf("feed_item_type" to valueSimpleAnimation)
        analytics.trackEvent(Events.FEED_DETAIL_OPENED, map)
    }

    fun onFeedItemPostCreated() {
        analytics.trackEvent(Events.FEED_ITEM_POST_CREATED)
    }

    fun onFeedItemCommentCreated() {
        analytics.trackEvent(Events.FEED_ITEM_COMMENT_CREATED)
    }

    fun onFeedItemCommentDeleted() {
        analytics.trackEvent(Events.FEED_ITEM_COMMENT_DELETED)
    }

    fun onFeedItemDeleted() {
        analytics.trackEvent(Events.FEED_ITEM_DELETED)
    }

    fun onFeedItemUserClicked() {
        analytics.trackEvent(Events.FEED_ITEM_USER_CLICKED)
    }
}
