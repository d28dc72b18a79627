/*
 * Models a bookable resource's availability, built either from JSON through Gson, with
 * Times.Deserializer parsing the start and end strings, or from GraphQL query rows through
 * convertResourceAvailabilityQueryList. Most accessors branch on isGroup: a group takes its
 * workspace id and image from its first workspace, while a single resource uses its own fields and
 * lists itself as its only workspace. The times accessor instead branches on whether _workspaces
 * is set, and passes missing data to invalidArg. Times compares its start with the current
 * calendar instant to decide whether a slot is open now and which display string to build.
 */
package prilatia.net.optixapp.bookings.model

import android.content.Context
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.R
import prilatia.net.optixapp.ResourceAvailabilityGroupQuery
import prilatia.net.optixapp.dataModels.Image
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.invalidArg

data class ResourceAvailability(
    @Expose @SerializedName("ws_id")  private val _wsId: Int?,
    @Expose @SerializedName("name")  var _name: String?,
    @Expose @SerializedName("title")  private val _title: String?,
    @Expose @SerializedName("available")  var _times: Times?,
    @Expose @SerializedName("image")  private val _image: Image?,
    @Expose @SerializedName("available_workspaces")  var availableWorkspacesCount: Int?,
    @Expose @SerializedName("workspaces")  var _workspaces: List<ResourceAvailability>?,
    @Expose @SerializedName("minimum_booking") val minimumBookingInHours: Float?,
    @Expose @SerializedName("maximum_booking") val maximumBooking: Float?,
    @Expose @SerializedName("24hour_booking") val availableAllDay: Boolean?,
    @Expose @SerializedName("max_future_days") val maxFutureDays: Int?,
    @Expose val capacity: Int?,
    @Expose val description: String?,
    var isGroup: Boolean = false,
    var isParentGroup: Boolean = false,
    val enableRecurringBookings: Boolean? = false
) {

    val title: String?
        get() {
            return if(isGroup) _name else _title
        }

    // An area takes the availability of its earliest-starting space.
    val times: Times
        get() {
            // The branch tests _workspaces rather than isGroup. Children are sorted by their own
            // times accessor, but the chosen child's raw _times is returned, so a child without
            // _times reaches invalidArg. With children starting at 09:00 and 08:30, the 08:30
            // child wins. An empty list makes first() throw NoSuchElementException before
            // invalidArg is reached.
            val times = if(_workspaces != null) {
                _workspaces?.sortedBy { it.times.start }?.first()?._times ?: run {
                    invalidArg("Resource is area but does not have any spaces available.")
                }
            } else {
                _times ?: run {
                    invalidArg("Resource is not area but does not have any availability data.")
                }
            }

            return times
        }

    /**
     * A missing ws_id maps to -1, so this never returns null.
     */
    val resourceId: Int
        get() {
            return _wsId ?: -1
        }

    /**
     * A group reports its first workspace's id, which is null when the group has no workspaces.
     */
    val workspaceId: Int?
        get() {
            return if(isGroup) workspaces?.firstOrNull()?._wsId
            else _wsId
        }

    val image: Image?
        get() {
            return if(isGroup) {
                workspaces?.firstOrNull()?._image
            } else {
                _image
            }
        }

    /**
     * A non-group returns a one-element list holding itself, so callers can iterate workspaces the
     * same way for either kind.
     */
    val workspaces get() = if (isGroup) {
        _workspaces
    } else {
        arrayListOf(this)
    }

    companion object{
        /**
         * Only resources with at least one availability window are kept, and only the first window
         * is used. Every result is a non-group entry with one available workspace.
         */
        fun convertResourceAvailabilityQueryList(context: Context ,availability:  List<ResourceAvailabilityGroupQuery.Resource>): List<ResourceAvailability> {
            val resourceAvailablityList = arrayListOf<ResourceAvailability>()
            for(resource in availability) {
                val resourceFragment = resource.resource().fragments().resourceFragment()
                if (resource.available().isNotEmpty()) {
                    val resourceAvailable =
                        resource.available()[0]

                    val cal = AppUtil.getCalendarInstance(context)
                    // The timestamps are in seconds and are scaled to milliseconds in Long
                    // arithmetic. Reusing cal is fine because Calendar.getTime returns a new Date
                    // each time.
                    cal.timeInMillis = resourceAvailable.start_timestamp().toLong() * 1000
                    val start = cal.time

                    cal.timeInMillis = resourceAvailable.end_timestamp().toLong() * 1000
                    val end = cal.time

                    val times = Times (start, end)

                    // The large URL fills the second through fourth constructor arguments.
                    val image = prilatia.net.optixapp.dataModels.Image(
                            resourceFragment.image().xlarge(),
                            resourceFragment.image().large(),
                            resourceFragment.image().large(),
                            resourceFragment.image().large(),
                            resourceFragment.image().thumb()
                    )

                    // Second-based durations become hours: 5400 s gives 1.5, and null gives 0.
                    // TimeUnit.toDays truncates, so 200000 s gives 2 days.
                    val resourceAvailabilityObj = ResourceAvailability(
                            _wsId = AppUtil.parseStringToInt(resourceFragment.resource_id()),
                            _name = resourceFragment.name(),
                            _title = resourceFragment.name(),
                            _times = times,
                            _image = image,
                            availableWorkspacesCount = 1,
                            _workspaces = null,
                            minimumBookingInHours = (resourceFragment.min_booking_duration_sec()?.toFloat() ?: 0f)/3600f,
                            maximumBooking = (resourceFragment.max_booking_duration_sec()?.toFloat() ?: 0f) /3600f,
                            availableAllDay = resourceFragment.is_bookable_outside_service_hours(),
                            maxFutureDays = TimeUnit.SECONDS.toDays(resourceFragment.max_advance_booking_sec()?.toLong() ?: 0).toInt(),
                            capacity = resourceFragment.capacity(),
                            description = resourceFragment.description(),
                            isGroup = false,
                            isParentGroup = false,
                        enableRecurringBookings = resourceFragment.can_have_recurring_bookings()
                    )

                    resourceAvailablityList.add(resourceAvailabilityObj)
                }

            }
            return resourceAvailablityList
        }
    }


    data class Times(
        @Expose @SerializedName("start") val start: Date,
        @Expose @SerializedName("end") val end: Date
    ) {

        val startTimeInSeconds get() = start.time / 1000

        /**
         * This is true only when the current time is strictly after start; at exactly start it is
         * false.
         */
        fun isAvailable(context: Context): Boolean {
            val cal = AppUtil.getCalendarInstance(context)
            return cal.timeInMillis > start.time
        }

        fun getAvailableString(context: Context): String {
            val cal = AppUtil.getCalendarInstance(context)
            return if (cal.timeInMillis > start.time) {
                // This is the whole window length in minutes, not the time remaining; for example,
                // 09:00–10:30 gives 90.
                val duration = ((end.time - start.time)/1000/60).toInt()
                // Windows over 120 minutes get the plain string, while 90 minutes gets the "until"
                // string with the duration.
                if (duration > 2 * 60) {
                    context.getString(R.string.booking_duration_available)
                } else {
                    context.getString(R.string.booking_duration_available_until,
                        AppUtil.durationToMidStringMaxTo2Hr(context, duration))
                }
            } else {
                // When the slot has not started yet, the string shows start's time of day, derived
                // from start in seconds.
                val timeString = AppUtil.timeString(
                    context,
                    AppUtil.getDayMinutes(
                        context,
                        (start.time / 1000).toInt()
                    )
                )
                context.getString(R.string.booking_duration_available_at, timeString)
            }
        }

        /**
         * The caller supplies the formatter, which must match the JSON's date text. A string it
         * cannot parse makes parse throw ParseException.
         */
        class Deserializer(private val formatter: DateFormat) : JsonDeserializer<Times> {
            override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Times {
                val start = json?.asJsonObject?.get("start")?.asString
                val end = json?.asJsonObject?.get("end")?.asString

                val startDate = formatter.parse(start)
                val endDate = formatter.parse(end)

                return Times(startDate, endDate)
            }
        }
    }
}
