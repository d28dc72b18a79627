/*
 * Extension helpers that filter and reshape lists and reactive streams of bookings and resource
 * availabilities. The Flowable versions apply the list filters to each emission. Availabilities
 * can be dropped when they have no workspaces or start too late, and are then turned into list
 * items flagged as favorites. A separate Single resolves the first selected workspace of a booking
 * spec through the venue repository.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.venue.VenueRepository

fun List<BookingInfo>.onlyForToday(app: PrilatiaApplication) = filter {
	AppUtil.isToday(app, it.checkinTime)
}

fun Flowable<List<BookingInfo>>.onlyTodayBookings(app: PrilatiaApplication) = map { bookings ->
	bookings.onlyForToday(app)
}

fun List<BookingInfo>.notStarted(timeSource: TimeSource) = filter {
	// Strictly greater, so a booking whose check-in equals the current second counts as started
	// and is dropped.
	it.checkinTime > timeSource.currentTimeSeconds()
}

fun Flowable<List<BookingInfo>>.onlyNotStartedBookings(timeSource: TimeSource) = map { bookings ->
	bookings.notStarted(timeSource)
}

/**
 * zipWith pairs emissions by position, so a new item list is emitted only when both streams have
 * emitted again; isRecent is always false.
 */
fun Flowable<List<ResourceAvailability>>.asListItems(userRepository: UserRepository) = zipWith(
	userRepository.favoriteWorkspaces(),
	BiFunction { availabilities: List<ResourceAvailability>, favorites: List<Workspace> ->
		availabilities.map { availability ->
			AvailableResourceListItem(
				resourceAvailability = availability,
				isRecent = false,
				isFavo = favorites.find { it.wsId == availability.resourceId } != null)
		}.toList()
	})

fun Flowable<List<ResourceAvailability>>.filterOutEmptyBookingGroups() = this.map { availability ->
	availability.filter {
		// Null and empty workspaces are both dropped.
		!it.workspaces.isNullOrEmpty()
	}
}

fun Flowable<List<ResourceAvailability>>.filterOutNotAvailableResources(startTimeStamp: Int, defaultStartTime: Boolean) = this.map { availability ->
	if (!defaultStartTime) {
		// A resource starting at 3600 is kept for startTimeStamp 7200 and dropped for 1800.
		availability.filter {
			it.times.startTimeInSeconds <= startTimeStamp
		}
	} else {
		availability
	}
}

fun getFirstWorkspaceFromBookingSpec(spec: BookingPlanner.BookingSpec, venueRepo: VenueRepository): Single<Workspace> =
	Single.just(spec)
		.map {
			// A null resource or null workspaces goes to invalidArg, while an empty list makes
			// first() throw NoSuchElementException.
			spec.selectedResource?.workspaces?.first() ?: invalidArg("Booking spec has no workspaces selected.")
		}
		.flatMap {
			// A null workspaceId is looked up as -1, and only the first emission is used.
			venueRepo.getWorkspaceById(it.workspaceId ?: -1).firstOrError()
		}
		.map { it.getOrThrow() }
