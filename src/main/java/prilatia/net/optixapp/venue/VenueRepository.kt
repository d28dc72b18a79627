/*
 * Serves venue data (venue, workspaces, locations, filters, homepage groups, canvases) to the app
 * through a memory cache, then a disk cache, then the remote API or GraphQL. Most getters build
 * three streams and either return only the network stream when invalidateCache is true or
 * concatenate them and take the first emission. Network results are written back to both caches,
 * and disk hits are copied into memory. Venue id and network flag live in VenueManager, and the
 * selected location id comes from the disk cache. getFullVenueInfo runs the start-up steps in
 * order: venue and logo, workspaces and beacons, canvases, then locations.
 */
package prilatia.net.optixapp.venue

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.rx2.Rx2Apollo

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import java.io.File

import retrofit2.Retrofit

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.ResourceFiltersQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.beacons.BeaconsMachine
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.dataModels.Amenity
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.homepage.data.HomepageGQL
import prilatia.net.optixapp.homepage.data.HomepageLocalStorage
import prilatia.net.optixapp.homepage.data.HomepageMemoryCache
import prilatia.net.optixapp.homepage.data.HomepageRemoteStorage
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.persistence.DiskCache
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.type.BookingAsType
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.downloadVenueLogoImage
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.feedback.Issue
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.venue.venueLocation.VenueLocationChangedEvent
import prilatia.net.optixapp.venue.venueLocation.VenueNetwork

/**
 * A repository to manage venue settings and venue data
 */
class VenueRepository(
    private val app: PrilatiaApplication,
    private var venueManager: VenueManager,
    authManager: AuthManager,
    retrofit: Retrofit, val apollo: ApolloClient,
    memoryCache: MemoryCache, diskCache: DiskCache,
    val canvasMemoryCache: CanvasMemoryCache

) {
    /**
     * Created once in init and shared with the homepage memory cache.
     */
    private val timeSource: TimeSource
    private val venueApi: VenueRemoteDataStore
    private val homepageGQL: HomepageRemoteStorage
    private val homepageCache: HomepageLocalStorage
    /**
     * Disk-backed store; it also supplies the selected location id that the homepage and filter
     * methods key on.
     */
    internal val venueDiskCache: VenueLocalDataStore
    /**
     * Memory store that is consulted first on every cached read.
     */
    internal val venueInMemoryCache: VenueLocalDataStore

    /**
     * Read on each access from the disk cache. Most callers take only its first value.
     */
    val selectedLocationId: Flowable<Int>
        get() = venueDiskCache.selectedLocationId
    /**
     * Backed by VenueManager, so the value is kept outside this repository instance. getIsNetwork
     * overwrites it.
     */
    var isNetwork: Boolean
        get() = venueManager.isNetwork()
        set(`is`) {
            venueManager.setNetwork(`is`)
        }
    /**
     * Backed by VenueManager. It is read lazily inside stream lambdas, so a change before
     * subscription affects which organization is queried.
     */
    var venueId: Int
        get() = venueManager.getVenueId()
        set(id) {
            venueManager.setVenueId(id)
        }


    /**
     * Wires the remote and local collaborators from the constructor arguments. The cache objects
     * built here are the ones every later read and write uses.
     */
    init {
        this.timeSource = TimeSource()
        this.venueApi = VenueAPI(app, retrofit, venueManager, authManager)
        this.homepageGQL = HomepageGQL(apollo, canvasMemoryCache, app, authManager, retrofit)
        this.homepageCache = HomepageMemoryCache(memoryCache, timeSource)
        this.venueDiskCache = VenueDiskCache(app, diskCache)
        this.venueInMemoryCache = VenueInMemoryCache(app)
    }

    /**
     * Set only by getCanvasInfo. It is true when the last canvas fetch returned at least one
     * canvas of type MOBILE_TAB_BAR_ITEM.
     */
    var hasTabCanvas = false

    /**
     * The private overloads route Flowable and Single through the shared withDefaultThreading
     * extension.
     */
    private fun <T> withDefaultThreading(flowable: Flowable<T>) = flowable.withDefaultThreading()
    private fun <T> withDefaultThreading(single: Single<T>) = single.withDefaultThreading()

    fun isOptixShowcase(): Boolean {
        return venueManager.isOptixShowcase()
    }

    fun isOptixContainer(): Boolean {
        return venueManager.isOptixContainer()
    }

    fun isVenueSelected(): Boolean {
        return venueManager.isVenueSelected()
    }

    //<editor-fold desc="BEACONS">

    private fun toggleBeacons(workspaces: List<Workspace>) {
        // Starts region monitoring for the given workspaces only when the beacons feature is on.
        // Otherwise the beacon machine is shut down.
        if (Features.with(app).hasFeature("feature.beacons")) {
            BeaconsMachine.setRegionForVenue(app, workspaces)
        } else {
            BeaconsMachine.shutdown(app)
        }
    }
    //</editor-fold>

    //<editor-fold desc="BOOKINGS">

    fun getFullVenueInfo(invalidateCache: Boolean): Flowable<List<VenueLocation>> {
        // Each step waits for the previous emission but ignores its value, apart from the
        // workspaces handed to toggleBeacons. The final emission is the location list. An error in
        // any step ends the chain.
        return getVenue(invalidateCache)
            .downloadVenueLogoImage(app, venueManager)
            .flatMap {
                getWorkspaces(invalidateCache)
            }
            .map {
                toggleBeacons(it)
            }.flatMap {
                getCanvasInfo(venueId)
            }.flatMap {
                getLocations(invalidateCache)
            }
    }

    /**
     * Unlike getCanvasList, GraphQL errors here do not fail the stream. The canvas cache is
     * emptied, hasTabCanvas is cleared and true is still emitted, so getFullVenueInfo continues to
     * locations.
     */
    private fun getCanvasInfo(venueId: Int): Flowable<Boolean> {

        val query = CanvasInfoQuery.builder()
            .organization_id(venueId.toString())
            .build()

        return Single.fromObservable(
            Rx2Apollo.from(apollo.query(query))
                .map { response ->

                    if (response.errors != null && response.errors!!.size > 0) {
                        canvasMemoryCache.putCanvases(emptyList())
                        hasTabCanvas = false
                        return@map true
                    }
                    val canvases = response.data?.appCanvases() ?: emptyList()

                    canvasMemoryCache.putCanvases(canvases)
                    // Reset before scanning so that a previous true does not survive a fetch with
                    // no tab-bar canvases.
                    hasTabCanvas = false

                    for(canvas in canvases) {
                        if(canvas.type() == "MOBILE_TAB_BAR_ITEM")
                            hasTabCanvas = true
                    }

                    return@map true
                }
        ).toFlowable()

    }
    //</editor-fold>

    //<editor-fold desc="VENUE">
    fun getVenue(invalidateCache: Boolean): Flowable<Venue> {
        // The three sources are assembled eagerly, but each reads only when concat subscribes to
        // it. A memory hit therefore never touches disk or the API.
        val cachedVenue = venueInMemoryCache.getVenue()

        // A disk hit is copied into memory so the next call is served from the first source.
        val persistedVenue = venueDiskCache.getVenue().doOnNext { venueInMemoryCache.saveVenue(it) }

        val apiVenue = venueApi.getVenue(venueId)
            .toFlowable()
            .doOnNext { auth ->
                venueDiskCache.saveVenue(auth)
                venueInMemoryCache.saveVenue(auth)
            }
        // take(1) cancels the later sources after the first value. If the memory and disk sources
        // complete empty, the API result is used.
        return withDefaultThreading(
            if (invalidateCache)
                apiVenue
            else
                Flowable.concat(cachedVenue, persistedVenue, apiVenue).take(1)
        )
    }
    /**
     * Fetches a fixed venue id regardless of venueId and stores the result in both caches, as
     * getVenue does.
     */
    fun getOriginalVenue(): Flowable<Venue> {
        return withDefaultThreading(venueApi.getVenue(18597)
            .toFlowable()
            .doOnNext { auth ->
                venueDiskCache.saveVenue(auth)
                venueInMemoryCache.saveVenue(auth)
            })
    }
    //</editor-fold>

    //<editor-fold desc="VENUE NETWORK">
    fun getIsNetwork(): Flowable<Boolean> {
        // Side effects run when each value passes through map. For example, with isNetwork false
        // and isOptixContainer false, venueId is rewritten to the fixed default before the flag is
        // emitted.
        return venueApi.getIsNetwork()
            .toFlowable()
            .map {
                isNetwork = it
                if (!isNetwork && !isOptixContainer()) {
                    // fall back to the default venue
                    venueId = 18597
                }
                it
            }
    }
    //</editor-fold>

    //<editor-fold desc="WORKSPACE">
    fun getWorkspaces(invalidateCache: Boolean): Flowable<List<Workspace>> {
        // Uses the same memory, then disk, then API order and write-back rules as getVenue.
        val cachedWorkspaces = venueInMemoryCache.getWorkspaces()

        val persistedWorkspaces = venueDiskCache.getWorkspaces().doOnNext {
            venueInMemoryCache.saveWorkspaces(it)
        }

        val apiWorkspaces = venueApi.getWorkspaces()
            .toFlowable()
            .doOnNext { workspaces ->
                venueDiskCache.saveWorkspaces(workspaces)
                venueInMemoryCache.saveWorkspaces(workspaces)
            }
        return withDefaultThreading(
            if (invalidateCache)
                apiWorkspaces
            else
                Flowable.concat(cachedWorkspaces, persistedWorkspaces, apiWorkspaces).take(1)
        )
    }

    /**
     * Always reads through the caches. firstOrNull yields null when no wsId matches, and that null
     * is passed to Optional.of.
     */
    fun getWorkspaceById(id: Int): Flowable<Optional<Workspace>> {
        return getWorkspaces(false)
            .map { workspaces ->
                Optional.of(workspaces.firstOrNull { it.wsId == id })
            }
    }
    //</editor-fold>

    //<editor-fold desc="REPORT ISSUE / FEEDBACK">
    fun reportIssue(
        issue: Issue,
        locationId: Int,
        workspaceId: Int,
        note: String?,
        imageFile: File? = null
    ): Flowable<Boolean> {
        // Resolves the option title by issue.selectedOption, so that index must lie within
        // issue.options or an IndexOutOfBoundsException is thrown here.
        return withDefaultThreading(venueApi.reportIssue(
            issue.title,
            issue.options[issue.selectedOption].title,
            locationId,
            workspaceId,
            note,
            imageFile
        ))
    }

    fun reportIssue(
        issueTitle: String,
        optionTitle: String,
        locationId: Int,
        workspaceId: Int,
        note: String?,
        imageFile: File? = null
    ): Flowable<Boolean> {
        return withDefaultThreading(venueApi.reportIssue(issueTitle, optionTitle, locationId, workspaceId, note, imageFile))
    }

    //</editor-fold>

    //<editor-fold desc="LOCATIONS">
    fun getLocations(invalidateCache: Boolean): Flowable<List<VenueLocation>> {
        // A disk hit is passed through saveVenueLocations, which writes back to disk and memory
        // and reapplies the default location and timezones.
        val cachedVenueLocations = venueInMemoryCache.getVenueLocations()

        val persistedVenueLocations = venueDiskCache.getVenueLocations().doOnNext { venueLocations -> saveVenueLocations(venueLocations) }

        // Pairs the API locations with workspaces that may come from cache, and attaches 24-hour
        // settings through getVenueLocationWith24Data. Zip emits only when both sources have
        // emitted.
        val apiVenueLocations =
            Flowable.zip(
                venueApi.getVenueLocations(),
                getWorkspaces(false),
                getVenueLocationWith24Data()
            )
        .doOnNext { venueLocations -> saveVenueLocations(venueLocations) }

        return withDefaultThreading(
            if (invalidateCache)
                apiVenueLocations
            else
                Flowable.concat(cachedVenueLocations, persistedVenueLocations, apiVenueLocations).take(
                    1
                )
        )
    }

    /**
     * Throwing inside doOnNext turns an empty list into an ApiRequestException error for the
     * subscriber, whether the list came from disk or the API. A non-empty list updates both caches
     * before the default location id and timezones are derived from it.
     */
    private fun saveVenueLocations(venueLocations: List<VenueLocation>) {
        if (venueLocations.isEmpty()) {
            throw ApiRequestException(
                401,
                "This app is no longer available for this organization.",
                "Please contact your organization admin for more information."
            )
        } else {
            venueDiskCache.saveVenueLocations(venueLocations)
            venueInMemoryCache.saveVenueLocations(venueLocations)

            PersistenceUtil.setDefaultVenueLocationIdIfNotSelectedByUser(
                app,
                venueLocations
            )

            VenueSettings.with(app).writeLocationTimezones(venueLocations)
        }
    }

    /**
     * Reads through the caches. It completes empty rather than failing when no location has the
     * id.
     */
    fun getVenueLocation(locationId: Int): Maybe<VenueLocation> {
        return getLocations(false)
            .flatMapIterable { it }
            .filter { it.locationId == locationId }
            .firstElement()
    }

    fun getVenueLocations(venueId: Int): Flowable<List<VenueLocation>> {
        return withDefaultThreading(venueApi.getVenueLocations(venueId))
    }

    fun getVenueLocationFromServer(locationId: Int): Flowable<VenueLocation> {
        return withDefaultThreading(venueApi.getVenueLocation(locationId))
    }

    /**
     * Takes only the current selected id. An unknown id gives an empty Maybe.
     */
    fun getSelectedVenueLocation(): Maybe<VenueLocation> {
        return selectedLocationId
            .firstElement()
            .flatMap {
                getVenueLocation(it)
            }
    }

    /**
     * Keeps consuming selected ids until one resolves to a location. It fails if the id stream
     * ends first.
     */
    fun selectedVenueLocation(): Single<VenueLocation> {
        return selectedLocationId
            .flatMap {
                getVenueLocation(it).toFlowable()
            }
            .firstOrError()
            .doOnError { throw IllegalStateException("No location selected!") }
    }

    /**
     * Persists before broadcasting, so listeners that react to VenueLocationChangedEvent read the
     * new id.
     */
    fun selectVenueLocation(locationId: Int) {
        PersistenceUtil.selectVenueLocationId(app, locationId)
        RxBus.instance().send(VenueLocationChangedEvent(locationId))
    }
    //</editor-fold>

    //<editor-fold desc="VENUE LIST">
    fun getUserVenueList(email: String): Flowable<List<VenueListItem>> {
        return withDefaultThreading(venueApi.getUserVenueList(email))
    }

    fun getVenueList(longitude: Double, latitude: Double): Flowable<List<VenueListItem>> {
        return withDefaultThreading(venueApi.getVenueList(longitude, latitude).toFlowable())
    }

    fun getVenueNetwork(): Single<VenueNetwork> {
        return withDefaultThreading(venueApi.getVenueNetwork(venueId))
    }
    //</editor-fold>

    //<editor-fold desc="HOMEPAGE">

    fun getHomepageForSelectedVenueLocation(): Flowable<List<Group>> {
        // Locks onto the first selected id and fails if none is emitted. venueId is read when that
        // id arrives.
        return selectedLocationId
            .firstOrError()
            .toFlowable()
            .flatMap {
                homepageGQL
                    .getGroups(it, venueId)
                    .toFlowable()
            }
    }

    /**
     * Returns the same groups so the call can sit inside a chain. They are stored under the
     * current selected location id.
     */
    fun saveCachedHomepageForSelectedVenueLocation(groups: List<Group>): Flowable<List<Group>> {
        return selectedLocationId
            .firstOrError()
            .toFlowable()
            .map {
                homepageCache.putGroups(it, groups)
                groups
            }
    }

    /**
     * Reads only the homepage memory cache, which is constructed with the shared TimeSource.
     */
    fun getCachedHomepageForSelectedVenueLocation(): Flowable<List<Group>> {
        return selectedLocationId
            .firstOrError()
            .toFlowable()
            .flatMap {
                homepageCache
                    .getGroups(it)
                    .toFlowable()
            }
    }

    //</editor-fold>

    //<editor-fold desc="FILTERS">

    fun getWorkspaceAmenities(): Single<List<Amenity>> {
        return withDefaultThreading(venueApi.getWorkspaceAmenities())
    }


    /**
     * Filters are cached per bookingType key, so room and desk settings do not overwrite each
     * other. The whole lookup runs inside flatMap and starts only once a selected location id
     * exists.
     */
    fun getWorkspaceFilters(bookingType: String, invalidateCache: Boolean): Flowable<FilterSettings> {

        return selectedLocationId
            .firstOrError()
            .toFlowable()
            .flatMap { it ->
            val cachedFilters = venueInMemoryCache.getWorkspaceFilters(bookingType)

            val persistedFilters = venueDiskCache
                .getWorkspaceFilters(bookingType)
                .doOnNext { venueInMemoryCache.saveWorkspaceFilters(bookingType, it) }

            val builder = ResourceFiltersQuery.builder()

            // Reads selectedLocationId again with blockingFirst, which blocks the thread running
            // this lambda until the id emits.
            builder.location_id(selectedLocationId.blockingFirst().toString())
            builder.organization_id(venueId.toString())

            // Room and desk map to their GraphQL enum. Any other booking type string is sent as
            // the unknown value.
            if (bookingType == Workspace.BOOKING_TYPE_ROOM)
                builder.booked_as(BookingAsType.ROOM)
            else if (bookingType == Workspace.BOOKING_TYPE_DESK)
                builder.booked_as(BookingAsType.DESK)
            else
                builder.booked_as(BookingAsType.`$UNKNOWN`)

            val queryCall = apollo.query(builder.build())

            val apiWorkspaceFilters = Single.fromObservable(
                Rx2Apollo.from(queryCall)
                    .map { response ->
                        if (response.errors != null && response.errors!!.size > 0) {
                            throw IllegalStateException(
                                response.errors!![0].message ?: "Resource list error"
                            )
                        }
                        if(response.data == null || response.data!!.resourceFilters() == null) {
                            throw IllegalStateException("Resource list error")
                        }

                        val capacity: List<Int> = response.data!!.resourceFilters()!!.capacity()
                        val priceHour: List<Double> = response.data!!.resourceFilters()!!.price_hour()
                        // Holds one capacity per booking group, in the order the server returns
                        // them.
                        val capacityLayouts: MutableList<Int> = mutableListOf()
                        for(layout in response.data!!.resourceFilters()!!.booking_groups()!!) {
                            capacityLayouts.add(layout.capacity())
                        }
                        val amenities = mutableListOf<Amenity>()
                        for(amenity in response.data!!.resourceFilters()!!.amenities()) {
                            // Amenity ids arrive as strings and are converted with
                            // AppUtil.parseStringToInt.
                            amenities.add(Amenity(AppUtil.parseStringToInt(amenity.amenity_id()), amenity.name(),
                                amenity.description()))
                        }
                        val settings = FilterSettings(
                            capacity,
                            capacityLayouts,
                            priceHour,
                            amenities
                        )
                        // Stored to both caches inside map, so the write happens only when the
                        // query succeeds.
                        venueDiskCache.saveWorkspaceFilters(bookingType,
                            settings
                        )
                        venueInMemoryCache.saveWorkspaceFilters(bookingType,
                            settings
                        )
                        settings
                    })
                .toFlowable()

            withDefaultThreading(
                if (invalidateCache)
                    apiWorkspaceFilters
                else
                    Flowable.concat(cachedFilters, persistedFilters, apiWorkspaceFilters).take(1)
            )
        }
    }

    /**
     * Unlike getCanvasInfo, the first GraphQL error fails the Single. This method does not touch
     * hasTabCanvas or apply default threading.
     */
    fun getCanvasList(): Single<List<CanvasInfoQuery.AppCanvase>> {
        val query = CanvasInfoQuery.builder()
            .organization_id(venueId.toString())
            .build()

        return Single.fromObservable(
            Rx2Apollo.from(apollo.query(query))
                .map { response ->

                    if (response.errors != null && response.errors!!.size > 0) {
                        throw IllegalStateException(response.errors!![0].message ?: "Canvas error")
                    }
                    val canvases = response.data?.appCanvases() ?: emptyList()

                    canvasMemoryCache.putCanvases(canvases)
                    canvases
                })
    }

    /**
     * The output follows the order of availabilityData, not workspaces. Workspaces without
     * matching data are dropped and matched ones are mutated in place. For example, with
     * workspaces [1, 2, 3] and data for [3, 1], the result is [3, 1], and a repeated id adds that
     * workspace twice.
     */
    private fun getWsAvailabilityMapper(): BiFunction<List<Workspace>, List<Workspace.AvailabilityData>, List<Workspace>> {
        return BiFunction { workspaces, availabilityData ->
            val ret =
                mutableListOf<Workspace>()
            for (i in availabilityData.indices) {
                val item = availabilityData[i]
                val toWs = workspaces.firstOrNull { it.wsId == item.workspaceId }
                toWs?.let {
                    it.setAvailabilityData(item)
                    ret.add(it)
                }
            }
            ret
        }
    }

    /**
     * Mutates every location with the workspace 24-hour settings before persisting the SSID lists.
     * The same list instance is returned.
     */
    private fun getVenueLocationWith24Data(): BiFunction<List<VenueLocation>, List<Workspace>, List<VenueLocation>> {
        return BiFunction { venueLocations, workspaces ->
            for (venueLocation in venueLocations) {
                venueLocation.setWorkspace24Settings(workspaces, false)
            }
            // Passes a copied ArrayList, so later changes to the returned list do not reach what
            // was handed over.
            PersistenceUtil.setWifiSSIDList(
                app,
                ArrayList(venueLocations)
            )
            venueLocations
        }
    }
    //</editor-fold>


}
