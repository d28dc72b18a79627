/*
 * Loads a location's home page groups from the GraphQL API as a Single. The venue's cached app
 * canvases are read first, falling back to an empty list when the cache yields none. They are
 * passed into the conversion so that canvas actions can be matched against them. The query
 * response is then mapped: the first GraphQL error is thrown as a GraphqlException, missing data
 * fails the Single, and each content group becomes a section model or is dropped.
 */
package prilatia.net.optixapp.homepage.data

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.rx2.Rx2Apollo
import io.reactivex.Single
import retrofit2.Retrofit
import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.homepage.data.sections.toActionsList
import prilatia.net.optixapp.homepage.data.sections.toArticlesList
import prilatia.net.optixapp.homepage.data.sections.toAvailabilityList
import prilatia.net.optixapp.homepage.data.sections.toBookingList
import prilatia.net.optixapp.homepage.data.sections.toCanvasItems
import prilatia.net.optixapp.homepage.data.sections.toProductsCollectionsList
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.sections.ActionsSection
import prilatia.net.optixapp.homepage.model.sections.ArticlesSection
import prilatia.net.optixapp.homepage.model.sections.AvailabilitySection
import prilatia.net.optixapp.homepage.model.sections.BookingSection
import prilatia.net.optixapp.homepage.model.sections.CanvasSection
import prilatia.net.optixapp.homepage.model.sections.ProductsSection
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.GraphqlException

/**
 * Home page groups of a location from HomeScreenQuery. Group kinds the app doesn't know are left
 * out; canvas actions are matched against the venue's cached app canvases.
 */
class HomepageGQL(
    private val apollo: ApolloClient,
    private val canvasMemoryCache: CanvasMemoryCache,
    private val app: PrilatiaApplication,
    private val authManager: AuthManager,
    retrofit: Retrofit
) : HomepageRemoteStorage {

    override fun getGroups(locationId: Int, venueId: Int): Single<List<Group>> {
        val query = HomeScreenQuery.builder()
            .organization_id(venueId.toString())
            .location_id(locationId.toString())
            .build()
        // defaultIfEmpty turns an empty cache into an empty list, so toSingle always has a value
        // and the query still runs.
        val canvases = canvasMemoryCache.canvases.defaultIfEmpty(emptyList()).toSingle()
        // The query is built inside flatMap, so it starts only after the canvases are available.
        return canvases.flatMap { appCanvases ->
            Single.fromObservable(Rx2Apollo.from(apollo.query(query)).map { response ->
                response.errors?.firstOrNull()?.let { throw GraphqlException.parseError(it) }
                val data = response.data ?: throw IllegalStateException("Home page error")
                // Groups keep their response order, and those that convert to null are removed by
                // mapNotNull. The me block is handed to each conversion for the booking groups.
                data.contentGroups().mapNotNull { it.toGroup(appCanvases, data.me()) }
            })
        }
    }

    /**
     * Returns null for group kinds not listed here, and for booking groups when the response has
     * no me block, so such groups are not shown. A canvas group with no height gets 0.
     */
    private fun HomeScreenQuery.ContentGroup.toGroup(canvases: List<CanvasInfoQuery.AppCanvase>, me: HomeScreenQuery.Me?): Group? =
        when (this) {
            is HomeScreenQuery.AsContentGroupActions ->
                ActionsSection(title(), description(), link_target(), link_text(), pinned(), items().toActionsList(canvases))
            is HomeScreenQuery.AsContentGroupArticles ->
                ArticlesSection(title(), description(), link_target(), link_text(), pinned(), items().toArticlesList())
            is HomeScreenQuery.AsContentGroupAvailability ->
                AvailabilitySection(title(), description(), link_target(), link_text(), pinned(), items().toAvailabilityList())
            is HomeScreenQuery.AsContentGroupBookings -> me?.let {
                BookingSection(title(), description(), link_target(), link_text(), pinned(), items().toBookingList(it))
            }
            is HomeScreenQuery.AsContentGroupCanvas ->
                CanvasSection(title(), description(), link_target(), link_text(), pinned(), height() ?: 0, items().toCanvasItems())
            is HomeScreenQuery.AsContentGroupProductCollections ->
                ProductsSection(title(), description(), link_target(), link_text(), pinned(), items().toProductsCollectionsList())
            else -> null
        }
}
