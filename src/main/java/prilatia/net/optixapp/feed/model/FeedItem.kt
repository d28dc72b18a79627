package prilatia.net.optixapp.feed.model

import prilatia.net.optixapp.dataModels.BookingInfo

/**
 * One entry of the community feed; the subclass tells which kind of card it is.
 */
sealed class FeedItem

class MessageFeedItem : FeedItem()
class WebsiteFeedItem : FeedItem()
class ArticleFeedItem : FeedItem()
class EventFeedItem : FeedItem()
class WelcomeFeedItem : FeedItem()
class ProfileFeedItem : FeedItem()
class ExploreFeedItem : FeedItem()
class CreatePostFeedItem : FeedItem()
class LoadingFeedItem : FeedItem()

/**
 * Upcoming bookings shown together in one card.
 */
class BookingFeedItem(val bookingInfos: List<BookingInfo>) : FeedItem()
