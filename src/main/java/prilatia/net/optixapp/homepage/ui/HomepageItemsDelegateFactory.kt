/*
 * Maps each homepage group model to the adapter delegate that renders it in GroupItemRecyclerView,
 * as that view's DelegateFactory. The factory holds one typed click listener per section kind,
 * plus the canvas memory cache and a location id. Each time createAdapterDelegate is called for a
 * group, it hands the matching listener or data to a new delegate. Clicks therefore travel from a
 * delegate straight to the listener given here, and the factory keeps no per-group state between
 * calls.
 */
package prilatia.net.optixapp.homepage.ui

import android.content.Context

import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.homepage.model.BookingItem
import prilatia.net.optixapp.homepage.model.FooterGroup
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.LoadingGroup
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.homepage.model.sections.ActionsSection
import prilatia.net.optixapp.homepage.model.sections.ArticlesSection
import prilatia.net.optixapp.homepage.model.sections.AvailabilitySection
import prilatia.net.optixapp.homepage.model.sections.BookingSection
import prilatia.net.optixapp.homepage.model.sections.CanvasSection
import prilatia.net.optixapp.homepage.model.sections.ProductsSection
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView.DelegateFactory
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView.GroupAdapterDelegate
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView.GroupItemClickListener
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView.OnGroupItemClickListener
import prilatia.net.optixapp.homepage.ui.adapters.FooterGroupItemAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.LoadingGroupItemAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionSectionAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardArticleItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardProductsCollectionItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardSectionAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.availability.AvailabilitySectionAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.booking.BookingGroupItemAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.canvas.CanvasSectionAdapterDelegate
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.invalidArg

/**
 * itemClickListener overrides the DelegateFactory property and is public, so code outside can
 * replace it. The section-specific listeners, the cache and the location id are private and are
 * only read here, each time a delegate is built.
 */
class HomepageItemsDelegateFactory(
    override var itemClickListener: GroupItemClickListener?,
    private var onActionItemsClickDelegate: OnGroupItemClickListener<ActionItemUIModel>,
    private var onArticleItemClickListener: OnGroupItemClickListener<HomepageCardArticleItemUIModel>,
    private var onProductsCollectionItemClickListener: OnGroupItemClickListener<HomepageCardProductsCollectionItemUIModel>,
    private var onResourceClickListener: OnGroupItemClickListener<WorkspaceItem>,
    private var onBookingClickListener: OnGroupItemClickListener<BookingItem>,
    private val canvasMemoryCache: CanvasMemoryCache,
    private val authManager: AuthManager,
    private val locationId: Int
) : DelegateFactory {

    /**
     * Builds a new delegate on every call rather than reusing one. Most delegates get only the
     * group's items; the canvas delegate also receives the group itself, the cache and the
     * location id, and the footer delegate receives nothing.
     */
    override fun createAdapterDelegate(context: Context, group: Group): GroupAdapterDelegate {
        // Branches are tried from top to bottom, so a group that matches more than one type gets
        // the first matching delegate. Articles and products share one card delegate, so each of
        // their listeners is cast to the listener type for the common HomepageCardItemUIModel. Any
        // other Group subtype reaches invalidArg, with its runtime class named in the message.
        return when (group) {
            is ActionsSection -> ActionSectionAdapterDelegate(
                group.items, onActionItemsClickDelegate
            )
            is ArticlesSection -> HomepageCardSectionAdapterDelegate(
                group.items, onArticleItemClickListener as OnGroupItemClickListener<HomepageCardItemUIModel>
            )
            is ProductsSection -> HomepageCardSectionAdapterDelegate(
                group.items, onProductsCollectionItemClickListener as OnGroupItemClickListener<HomepageCardItemUIModel>
            )
            is AvailabilitySection -> AvailabilitySectionAdapterDelegate(
                group.items, onResourceClickListener
            )
            is CanvasSection -> CanvasSectionAdapterDelegate(
                group, group.items, canvasMemoryCache, locationId
            )
            is BookingSection -> BookingGroupItemAdapterDelegate(
                group.items, onBookingClickListener
            )
            is LoadingGroup -> LoadingGroupItemAdapterDelegate(
                group.items
            )
            is FooterGroup -> FooterGroupItemAdapterDelegate()
            else -> invalidArg("Unsupported group type of ${group::class.java}")
        }
    }
}
