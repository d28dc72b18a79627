/*
 * Implements BookingsRemoteStorage by turning booking calls into HTTP requests through a
 * Retrofit-generated Api interface, and returns each result as an RxJava Single. Each public
 * method builds a map of string parameters from its arguments and attaches the access token from
 * AuthManager. It then sends the request and maps the reply into booking or availability models.
 * Time arguments arrive as epoch seconds and are either formatted with the shared server date
 * formatter or sent as raw timestamps. List queries take the venue from VenueManager, while the
 * availability search takes organization and venue ids as arguments.
 */
package prilatia.net.optixapp.bookings

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.reactivex.Flowable
import io.reactivex.Single

import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone

import javax.inject.Inject

import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIBookingService
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.bookings.model.BookingInfos
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.BookingInfoWithUserInfo
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.filterNonNulls
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.VenueManager

/**
 * The Retrofit instance is used only in init to build api. The app feeds the calendar used for
 * date formatting, and auth supplies the token on every call and the user id for getBookings.
 */
class BookingAPI @Inject constructor(retrofit: Retrofit,
                                     private val app: PrilatiaApplication,
                                     private val auth: AuthManager,
                                     private val venueManager: VenueManager
                                     ) : BookingsRemoteStorage {

    /**
     * Built once in init from the Api interface; every request in the class goes through it.
     */
    private val api: Api
    private val dateFormatter: DateFormat = AppUtil.SERVER_DATE_FORMATTER

    init {
        api = retrofit.create(Api::class.java)
    }

    override fun getWorkspacesAvailability(organizationId: Int,
                                           venueId: Int,
                                           bookingType: String,
                                           fromInSeconds: Int,
                                           toInSeconds: Int,
                                           durationInSeconds: Int?,
                                           capacity: Int?,
                                           groupId: Int?,
                                           wsId: Int?,
                                           amenities: ArrayList<Int>?,
                                           lowHourlyPrice: Int?,
                                           highHourlyPrice: Int?,
                                           searchTitle: String?,
                                           onlyFavorite: Boolean?): Single<List<ResourceAvailability>> {
        // Nullable values stay in the map at first and are passed through filterNonNulls before
        // the call. That is how the map becomes the Map<String, String> the query needs, so a
        // duration or price bound left null by the caller does not reach the request.
        val params = hashMapOf<String, String?>(
                "venue_id" to organizationId.toString(),
                "location_id" to venueId.toString(),
                "start" to millisToString(fromInSeconds),
                "end" to millisToString(toInSeconds),
                "duration" to durationInSeconds?.toString(),
                "price_hour_gte" to lowHourlyPrice?.toString(),
                "price_hour_lte" to highHourlyPrice?.toString()
        )
        // There are three cases. A desk search without a group selects whole areas: results are
        // grouped by booking group and capacity is sent as available_workspaces. A desk search
        // with a group is limited to that group and sends no capacity. Any other type is a room
        // search that sends capacity.
        if (bookingType == Workspace.BOOKING_TYPE_DESK) {
            if (groupId == null) {
                // Area selection
                params["group_by"] = "booking_group"
                params["available_workspaces"] = capacity?.toString()
            } else {
                params["booking_group_id"] = groupId.toString()
            }
            params["booked_as"] = "desk"
        } else {
            params["capacity"] = capacity?.toString()
            params["booked_as"] = "room"
        }
        // Each amenity gets its own indexed key, so amenities [3, 7] become amenity_id[0]=3 and
        // amenity_id[1]=7. A null or empty list adds no key.
        amenities?.let {
            if (it.size > 0) {
                it.forEachIndexed { index, i ->
                    params["amenity_id[$index]"] = i.toString()
                }
            }
        }
        // A null or empty title adds no key.
        if (searchTitle?.isNotEmpty() == true) {
            params["title"] = searchTitle
        }
        // Null leaves the filter out entirely; true sends "1" and false sends "0".
        if (onlyFavorite != null) {
            params["favourite"] = if (onlyFavorite) "1" else "0"
        }
        return api.getWorkspacesAvailability(auth.accessToken(),
                debugHeaders(fromInSeconds, durationInSeconds, toInSeconds),
                params.filterNonNulls())
                .unwrap()
                .map {
                    // Same condition as the area-selection branch above. In that case the areas
                    // come first and the workspaces follow in one list; otherwise only the
                    // workspaces are returned.
                    if (bookingType == Workspace.BOOKING_TYPE_DESK && groupId == null) {
                        val availableAreas = ArrayList(it.areas)
                        availableAreas.addAll(it.workspaces)
                        availableAreas.toList()
                    } else {
                        it.workspaces
                    }
                }.onNewThread()
    }

    override fun createBooking(workspacesIds: List<Int>,
                               startInSeconds: Int,
                               durationInSecond: Int?,
                               planId: Int?,
                               planType: MemberPlan.Type?,
                               invoiceType: Invoice.Type?,
                               title: String?,
                               notes: String?,
                               participants: List<String>?,
                               skypeMeeting: Boolean?): Single<BookingInfos> {
        // create_online_meeting is always present: "1" only when skypeMeeting is true, and "0" for
        // both false and null.
        val params = hashMapOf<String, String?>(
                "start" to millisToString(startInSeconds),
                "duration" to durationInSecond?.toString(),
                "title" to title,
                "body" to notes,
                "create_online_meeting" to if (skypeMeeting == true) "1" else "0"
        )
        // Workspace ids go into indexed keys starting at ws_id[0], so several workspaces are
        // booked in one request.
        workspacesIds.forEachIndexed { index, i ->
            params["ws_id[$index]"] = i.toString()
        }
        participants?.forEachIndexed { index, i ->
            params["participants[$index]"] = i
        }
        // The plan is sent only when the id and type are both given and the type is not NO_PLAN.
        // MEMBER maps to "member" and every other type to "organization".
        if (planId != null && planType != null && planType != MemberPlan.Type.NO_PLAN) {
            params["plan_id"] = planId.toString()
            params["plan_type"] = if (planType == MemberPlan.Type.MEMBER) "member" else "organization"
        }
        if (invoiceType != null) {
            params["invoice_type"] = invoiceType.stringValue
        }
        // The raw body is read as JSON and passed to APIBookingService.parseMyBookings, and the
        // resulting list is wrapped in BookingInfos.
        return api.createBooking(auth.accessToken(),
                debugHeaders(startInSeconds, durationInSecond),
                params.filterNonNulls())
                .convertToJson()
                .map { APIBookingService.parseMyBookings(it) }
                .map { BookingInfos(it) }
                .onNewThread()
    }

    override fun updateBooking(bookingId: Int,
                               startInSeconds: Int?,
                               durationInSecond: Int?,
                               endNow: Boolean?,
                               planId: Int?,
                               planType: MemberPlan.Type?,
                               title: String?,
                               notes: String?,
                               participants: List<String>?): Single<BookingInfos> {
        // Any null argument leaves its key out, so only the given fields are sent alongside
        // booking_id. endNow is sent as the text of Boolean.toString, "true" or "false".
        val params = hashMapOf<String, String?>(
                "booking_id" to bookingId.toString(),
                "start" to millisToString(startInSeconds),
                "duration" to durationInSecond?.toString(),
                "title" to title,
                "body" to notes,
                "end_now" to endNow?.toString()
        )
        participants?.forEachIndexed { index, i ->
            params["participants[$index]"] = i
        }
        // Same plan rule as in createBooking.
        if (planId != null && planType != null && planType != MemberPlan.Type.NO_PLAN) {
            params["plan_id"] = planId.toString()
            params["plan_type"] = if (planType == MemberPlan.Type.MEMBER) "member" else "organization"
        }
        return api.updateBooking(auth.accessToken(),
                debugHeaders(startInSeconds, durationInSecond),
                params.filterNonNulls())
                .convertToJson()
                .map { APIBookingService.parseMyBookings(it) }
                .map { BookingInfos(it) }
                .onNewThread()
    }

    override fun getBookings(category: APIBookingService.MyBookingsCategory, timeFilter: APIBookingService.MyBookingsTimeFilter): Single<List<BookingInfo>> {
        // The two exclude_status keys list statuses to leave out of the results. Every value here
        // is non-null, so the map goes to the Api without filtering. The scope value names the
        // related data requested with each booking.
        val params = hashMapOf(
                "user_id" to auth.userId().toString(),
                "venue_id" to venueManager.getVenueId().toString(),
                "exclude_status[1]" to "4",
                "exclude_status[2]" to "5",
                "booked_as" to if (category == APIBookingService.MyBookingsCategory.DESK) "desk" else "room",
                "invited" to "1",
                "scope" to "plan,plan_usage,workspace,online_meeting,invitation_status"
        )
        // Filters not listed here add no time_filter key.
        when(timeFilter) {
            APIBookingService.MyBookingsTimeFilter.ACTIVE -> params["time_filter"] = "active"
            APIBookingService.MyBookingsTimeFilter.PAST -> params["time_filter"] = "past"
            APIBookingService.MyBookingsTimeFilter.NOW -> params["time_filter"] = "now"
            else -> {}
        }
        return api.getBookings(auth.accessToken(), params)
                .convertToJson()
                .map { APIBookingService.parseMyBookings(it) }
                .onNewThread()
    }

    override fun cancelBooking(bookingId: Int): Single<Boolean> {
        // map runs only on success and replaces whatever convertToBoolean yields with true, so the
        // Single never emits false. A failed request reaches subscribers as an error instead.
        return api.cancelBooking(auth.accessToken(),
                bookingId.toString())
                .convertToBoolean()
                .map { true }
                .onNewThread()
    }

    override fun getBestMemberPlans(workspace: Workspace, checkinTime: Int, checkoutTime: Int, plans: ArrayList<MemberPlan>, multiplier: Int): Flowable<MemberPlan> {
        throw IllegalStateException("Not implemented yet.")
    }

    override fun getBookingsForWorkspace(workspaceId: Int, timestampInSeconds: Int, timeZone: TimeZone): Single<List<BookingInfoWithUserInfo>> {
        // Computes the bounds of the calendar day, in the given timeZone, that contains the given
        // moment.
        val cal = AppUtil.getCalendarInstance(timeZone)
        var timestamp: Int
        // Widening to Long before multiplying keeps the milliseconds from overflowing Int.
        cal.timeInMillis = timestampInSeconds.toLong() * 1000
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // For example, a moment at 14:30:20 gives 00:00:00 of that same day as the lower bound.
        timestamp = (cal.timeInMillis / 1000).toInt()
        // Only the hour and minute move, while seconds and milliseconds stay zero from above. The
        // upper bound is therefore 23:59:00 of the same day, not 23:59:59.
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        val timestampTo = (cal.timeInMillis / 1000).toInt()

        val params: HashMap<String, String> = HashMap()
        params["venue_id"] = venueManager.getVenueId().toString()
        params["ws_id"] = workspaceId.toString()
        // Both bounds are sent as raw epoch seconds, not through the date formatter used by the
        // other queries.
        params["utc_check_in_timestamp_from"] = timestamp.toString()
        params["utc_check_in_timestamp_to"] = timestampTo.toString()
        params["exclude_status[1]"] = 4.toString()
        params["exclude_status[2]"] = 5.toString()
        return api.getBookingsForWorkspace(auth.accessToken(), params)
                .convertToJson()
                .map {
                    val bookings = ArrayList<BookingInfoWithUserInfo>()
                    // Each element of the bookings array is built into a BookingInfoWithUserInfo,
                    // keeping the array order.
                    val bookingsArray = it.getJSONArray("bookings")
                    bookingsArray?.let { array ->
                        for (i in 0 until array.length()) {
                            bookings.add(BookingInfoWithUserInfo(array.getJSONObject(i)))
                        }
                    }
                    bookings.toList()
                }
                .onNewThread()
    }

    override fun getBooking(id: Int): Single<BookingInfo> {
        // Same scope list as getBookings, so a single booking comes back with the same related
        // data.
        val params = hashMapOf("scope" to "plan,plan_usage,workspace,online_meeting,invitation_status")
        return api.getBookingInfo(auth.accessToken(), id, params)
                .convertToJson()
                .map { BookingInfo(it) }
                .onNewThread()
    }

    override fun acceptBookingInvitation(bookingId: Int): Single<Boolean> {
        // Like cancelBooking but with no conversion step: any successful response emits true, and
        // failures arrive as errors.
        return api.acceptBookingInvitation(auth.accessToken(), bookingId.toString())
                .map { true }
                .onNewThread()
    }

    override fun declineBookingInvitation(bookingId: Int): Single<Boolean> {
        // Same pattern as acceptBookingInvitation, aimed at the decline endpoint.
        return api.declineBookingInvitation(auth.accessToken(), bookingId.toString())
                .map { true }
                .onNewThread()
    }

    override fun maybeBookingInvitation(bookingId: Int): Single<Boolean> {
        // Same pattern as acceptBookingInvitation, aimed at the maybe endpoint.
        return api.maybeBookingInvitation(auth.accessToken(), bookingId.toString())
                .map { true }
                .onNewThread()
    }

    /**
     * The reply's booking_groups field fills areas. Both lists default to empty when the class is
     * built through its constructor.
     */
    data class AvailabilityDataResponse(
            @SerializedName("booking_groups") @Expose val areas: List<ResourceAvailability> = emptyList(),
            @Expose val workspaces: List<ResourceAvailability> = emptyList()
    )

    /**
     * The argument is in seconds: it is multiplied by 1000L into a Long, set on a calendar from
     * AppUtil, and formatted with the shared server formatter. Null input returns null, so the
     * caller's key can be dropped.
     */
    private fun millisToString(timeInSecond: Int?): String? = timeInSecond?.let { dateFormatter.format(AppUtil.getCalendarInstance(app).apply { timeInMillis = timeInSecond * 1000L }.time) }

    /**
     * Every method sends the token in an access_token header. The POST endpoints send form-encoded
     * fields, the GET endpoints send query parameters, and getBookingInfo also puts the id in the
     * path.
     */
    interface Api {
        /**
         * Unlike the other calls, the reply is declared as
         * RetrofitResponse<AvailabilityDataResponse>, so Retrofit deserializes it rather than
         * handing back a raw body.
         */
        @GET("workspaces/availability/search/")
        fun getWorkspacesAvailability(@Header("access_token") auth: String,
                                      @HeaderMap debug: Map<String, String>,
                                      @QueryMap query: Map<String, String>): Single<RetrofitResponse<AvailabilityDataResponse>>

        @POST("bookings/create/")
        @FormUrlEncoded
        fun createBooking(@Header("access_token") auth: String,
                          @HeaderMap debug: Map<String, String>,
                          @FieldMap body: Map<String, String>): Single<okhttp3.ResponseBody>

        @GET("bookings/")
        fun getBookings(@Header("access_token") auth: String,
                          @QueryMap params: Map<String, String>): Single<okhttp3.ResponseBody>

        @GET("bookings/")
        fun getBookingsForWorkspace(@Header("access_token") auth: String,
                                    @QueryMap params: Map<String, String>): Single<okhttp3.ResponseBody>

        @POST("bookings/update/")
        @FormUrlEncoded
        fun updateBooking(@Header("access_token") auth: String,
                           @HeaderMap debug: Map<String, String>,
                           @FieldMap body: Map<String, String>): Single<okhttp3.ResponseBody>

        @POST("bookings/cancel/")
        @FormUrlEncoded
        fun cancelBooking(@Header("access_token") auth: String,
                          @Field("booking_id") bookingId: String): Single<okhttp3.ResponseBody>

        @POST("bookings/validate/")
        @FormUrlEncoded
        fun validateBooking(@Header("access_token") auth: String,
                            @HeaderMap debug: Map<String, String>,
                            @FieldMap body: Map<String, String>): Single<okhttp3.ResponseBody>

        /**
         * The id fills the {id} path segment, while the scope goes in the query map.
         */
        @GET("bookings/get/{id}/")
        fun getBookingInfo(@Header("access_token") auth: String,
                           @Path("id") bookingId: Int,
                           @QueryMap params: Map<String, String>): Single<okhttp3.ResponseBody>

        @GET("bookings/participants/accept/")
        fun acceptBookingInvitation(@Header("access_token") auth: String,
                           @Query("booking_id") bookingId: String): Single<okhttp3.ResponseBody>

        @GET("bookings/participants/decline/")
        fun declineBookingInvitation(@Header("access_token") auth: String,
                                    @Query("booking_id") bookingId: String): Single<okhttp3.ResponseBody>

        @GET("bookings/participants/maybe/")
        fun maybeBookingInvitation(@Header("access_token") auth: String,
                                    @Query("booking_id") bookingId: String): Single<okhttp3.ResponseBody>
    }

    private fun debugHeaders(startTime: Int?, durationInSeconds: Int?, endTime: Int? = null): Map<String, String> {
        return emptyMap()
    }
}
