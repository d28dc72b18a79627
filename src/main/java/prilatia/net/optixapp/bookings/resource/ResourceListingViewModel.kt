/*
 * Each load call writes the filters through the planner's editor onto the base spec, keeps the
 * returned spec id, and fetches availability for it on the io scheduler. The results are trimmed
 * of empty groups and unavailable resources, turned into list items, and delivered on the main
 * thread. confirmResourceSelection edits the last loaded spec again with the chosen resource and
 * its times, then opens confirmation with the resulting id. The view reference is null after
 * detach, so late results are dropped.
 */
package prilatia.net.optixapp.bookings.resource

import android.os.Bundle
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.asListItems
import prilatia.net.optixapp.bookings.filterOutEmptyBookingGroups
import prilatia.net.optixapp.bookings.filterOutNotAvailableResources
import prilatia.net.optixapp.bookings.getResourceAvailability
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.getIntOrThrow
import prilatia.net.optixapp.utilities.rx.getOrEmpty
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Lists the resources free for one tab of the listing. Each load writes the filters into a copy of
 * the tab's spec, which the chosen resource then goes on with.
 */
class ResourceListingViewModel(
    arguments: Bundle?,
    private val app: PrilatiaApplication,
    private val venueRepo: VenueRepository,
    private val userRepo: UserRepository,
    private val bookingsRepo: BookingsRepository
) : ResourceListingLifecycle.ViewModel {

    /**
     * Never changes: every load edits from this spec, not from the previous load's result.
     */
    private val baseSpecId = arguments.getIntOrThrow(RoomListingActivity.EXTRA_BOOKING_SPEC_ID)
    private val filterType = arguments?.getSerializable(ResourceListingFragment.FILTER_TYPE) as ResourceListingFragment.FilterType?
    private var specId = baseSpecId
    private var view: ResourceListingLifecycle.View? = null
    private val disposable = CompositeDisposable()
    /**
     * The running availability request. It is removed before a new one starts, which also disposes
     * it, so an older result cannot overwrite a newer one.
     */
    private var loading: Disposable? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as ResourceListingLifecycle.View
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun loadWorkspacesAvailability(startTimestamp: Int, capacity: Int, endTimeInSeconds: Int, duration: Int, defaultStartTime: Boolean,
                                            defaultEndTime: Boolean, amenities: ArrayList<Int>?, lowHourlyPrice: Int?, highHourlyPrice: Int?,
                                            searchTitle: String?, onlyFavorite: Boolean?, forceRefresh: Boolean) {
        // A timestamp of 0 or less becomes null, meaning no fixed start or end.
        val start = startTimestamp.takeIf { it > 0 }
        val end = endTimeInSeconds.takeIf { it > 0 }
        val people = capacity
        val low = lowHourlyPrice
        val high = highHourlyPrice
        // If the base spec has expired, the view restarts the session and nothing is loaded.
        val id = try {
            bookingsRepo.planner.editor(baseSpecId).edit {
                startTimeInSeconds = start
                this.endTimeInSeconds = end
                // The duration parameter is in minutes and the spec stores it in seconds.
                durationInSeconds = BookingPlanner.durationMinuteToSeconds(duration)
                this.capacity = people
                this.defaultStartTime = defaultStartTime
                this.defaultEndTime = defaultEndTime
                // Null amenities, search title and favourites flag are stored as an empty list, ""
                // and false.
                this.amenities = amenities ?: ArrayList()
                this.lowHourlyPrice = low
                this.highHourlyPrice = high
                this.searchTitle = searchTitle ?: ""
                this.onlyFavorite = onlyFavorite ?: false
            }
        } catch (e: BookingSpecExpiredException) {
            view?.restartSession(e)
            return
        }
        specId = id
        // Read back from the edited spec so the availability filter uses the stored start.
        val specStart = bookingsRepo.planner.getSpec(id).startTimeInSeconds
        loading?.let { disposable.remove(it) }
        view?.setRefreshing(true)
        // defer builds the request only at subscription, so the repository call runs on the io
        // scheduler.
        loading = Flowable.defer { getResourceAvailability(bookingsRepo, venueRepo, id, forceRefresh) }
                .subscribeOn(Schedulers.io())
                .filterOutEmptyBookingGroups()
                .filterOutNotAvailableResources(specStart, defaultStartTime)
                .asListItems(userRepo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.setRefreshing(false)
                    view?.hideSchedulerWarning()
                    view?.showAvailableWorkspaces(it)
                }, {
                    view?.setRefreshing(false)
                    // An expired spec found during the fetch also restarts the session instead of
                    // showing an error.
                    if (it is BookingSpecExpiredException) view?.restartSession(it) else view?.showAvailabilityError(it)
                })
                .also { disposable.add(it) }
    }

    override fun favoriteResource(listItem: AvailableResourceListItem?, favorite: Boolean) {
        // A null item, or one without a workspace id, does nothing. On success the view is not
        // updated; only a failure is reported.
        val id = listItem?.availability?.workspaceId ?: return
        disposable.add(venueRepo.getWorkspaceById(id).getOrEmpty()
                .map { userRepo.favoriteWorkspace(it, favorite) }
                .withDefaultThreading()
                .subscribe({ }, { view?.showAvailabilityError(it) }))
    }

    override fun confirmResourceSelection(resource: AvailableResourceListItem?) {
        val availability = resource?.availability ?: return
        val spec = getBookingSpec() ?: return
        // The start is the later of the spec's start and the resource's free start. The end is the
        // spec's end when it falls after that start, otherwise the free end, and is never past the
        // free end. For example, spec 32400 to 61200 and free 36000 to 54000 give start 36000, end
        // 54000 and duration 18000.
        val start = maxOf(spec.startTimeInSeconds, availability.times.startTimeInSeconds.toInt())
        val availableEnd = (availability.times.end.time / 1000).toInt()
        val desk = spec.bookingType == Workspace.BOOKING_TYPE_DESK
        val end = minOf(spec.endTimeInSeconds?.takeIf { it > start } ?: availableEnd, availableEnd)
        val id = try {
            // Rooms get only the resource and start time written; their duration stays as the
            // filter set it.
            bookingsRepo.planner.editor(specId).edit {
                selectedResource = availability
                startTimeInSeconds = start
                // A desk is booked for the whole span it is free within the chosen window.
                if (desk) {
                    endTimeInSeconds = end
                    durationInSeconds = end - start
                }
            }
        } catch (e: BookingSpecExpiredException) {
            view?.restartSession(e)
            return
        }
        // Uses the booking type read before the edit, together with the id the edit returned.
        view?.openBookingConfirmation(id, spec.bookingType)
    }

    /**
     * An edit with no changes still returns a spec id.
     */
    override fun getNewBookingSpecId(): Int = bookingsRepo.planner.editor(specId).edit { }

    /**
     * blockingFirst blocks the calling thread until a selected location id is emitted.
     */
    override fun getLocationId(): Int = venueRepo.selectedLocationId.blockingFirst()

    /**
     * An expired spec gives null, so confirmResourceSelection returns without doing anything.
     */
    override fun getBookingSpec(): BookingPlanner.BookingSpec? = try {
        bookingsRepo.planner.getSpec(specId)
    } catch (e: BookingSpecExpiredException) {
        null
    }

    override fun getFragmentType(): ResourceListingFragment.FilterType? = filterType
}
