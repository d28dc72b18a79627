package prilatia.net.optixapp.bookings

import io.reactivex.Flowable
import io.reactivex.Single
import prilatia.net.optixapp.api.APIBookingService
import prilatia.net.optixapp.bookings.model.BookingInfos
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.BookingInfoWithUserInfo
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Workspace
import java.util.TimeZone

/**
 * Make all requests related with bookings.
 */
interface BookingsRemoteStorage {
	/** Load list of booking availabilities for selected date start. */
	fun getWorkspacesAvailability(
		organizationId: Int, venueId: Int, bookingType: String, fromInSeconds: Int, toInSeconds: Int,
		durationInSeconds: Int? = null, capacity: Int? = null, groupId: Int? = null, wsId: Int? = null,
		amenities: ArrayList<Int>? = null, lowHourlyPrice: Int? = null, highHourlyPrice: Int? = null,
		searchTitle: String? = null, onlyFavorite: Boolean? = null): Single<List<ResourceAvailability>>

	/** Make a new booking. */
	fun createBooking(workspacesIds: List<Int>, startInSeconds: Int, durationInSecond: Int?,
	                  planId: Int?, planType: MemberPlan.Type?, invoiceType: Invoice.Type?,
	                  title: String?, notes: String?, participants: List<String>?, skypeMeeting: Boolean?): Single<BookingInfos>

	/** Request change to existing booking. */
	fun updateBooking(bookingId: Int, startInSeconds: Int? = null, durationInSecond: Int? = null, endNow: Boolean? = null,
	                  planId: Int? = null, planType: MemberPlan.Type? = null, title: String? = null, notes: String? = null,
	                  participants: List<String>? = null): Single<BookingInfos>

	/** Cancel booking. */
	fun cancelBooking(bookingId: Int) : Single<Boolean>

	/** Load booking from id. */
	fun getBooking(id: Int) : Single<BookingInfo>

	/** Load all bookings for logged in user. */
	fun getBookings(category: APIBookingService.MyBookingsCategory,
	                timeFilter: APIBookingService.MyBookingsTimeFilter) : Single<List<BookingInfo>>

	/** Answer "maybe" to booking participant invitation. */
	fun maybeBookingInvitation(bookingId: Int) : Single<Boolean>

	/** Accept booking participant invitation. */
	fun acceptBookingInvitation(bookingId: Int) : Single<Boolean>

	/** Decline booking participant invitation. */
	fun declineBookingInvitation(bookingId : Int) :Single<Boolean>

	/** Get best member plans for booking creation. */
	fun getBestMemberPlans(workspace: Workspace, checkinTime: Int, checkoutTime: Int, plans: java.util.ArrayList<MemberPlan>, multiplier: Int) : Flowable<MemberPlan>

	/** Get bookings for workspace. */
	fun getBookingsForWorkspace(workspaceId: Int, timestampInSeconds: Int, timeZone: TimeZone): Single<List<BookingInfoWithUserInfo>>
}
