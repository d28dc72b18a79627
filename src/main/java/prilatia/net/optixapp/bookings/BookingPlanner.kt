package prilatia.net.optixapp.bookings

import android.content.Context
import android.util.SparseArray
import java.util.Random
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.TimeSource

/**
 * This class creating a booking specification from given booking type (Room or Desk)
 * to keep all attributes associated with booking (start time, end time, amenities, etc).
 * The spec can be created from scratch or using .edit() method from
 * an existing [BookingSpec], based on given booking spec id
 */

class BookingPlanner(
    private val timeSource: TimeSource
) {
    companion object {
        /**
         * Converts whole minutes to seconds, e.g. 90 gives 5400; zero or negative input gives
         * null, which callers treat as "no duration".
         */
        fun durationMinuteToSeconds(durationInMinute: Int): Int? {
            return if (durationInMinute > 0) {
                durationInMinute * 60
            } else {
                null
            }
        }

        fun calculateEndTime(
            context: Context,
            bookingType: String,
            startTimeInSeconds: Int,
            durationInSeconds: Int?,
            defaultStartTime: Boolean?,
            defaultEndTime: Boolean?
        ): Int {
            // The end time comes from this calendar, truncated from milliseconds to whole seconds,
            // whenever a default end time applies or a room uses the default start time.
            val calendar = AppUtil.getCalendarInstance(context, startTimeInSeconds, 1440)

            // A default end time wins over the booking type and the duration.
            return if (defaultEndTime == true) {
                TimeUnit.MILLISECONDS.toSeconds(calendar.timeInMillis).toInt()
            } else if (bookingType != Workspace.BOOKING_TYPE_ROOM) {
                // Without a duration the end time equals the start time.
                startTimeInSeconds + (durationInSeconds ?: 0)
            } else {
                if (defaultStartTime == true) {
                    TimeUnit.MILLISECONDS.toSeconds(calendar.timeInMillis).toInt()
                } else {
                    startTimeInSeconds + (durationInSeconds ?: 0)
                }
            }
        }
    }

    /**
     * Nested class to keep all data related to specification to make a booking.
     * All attributes has null value set as default so we can use existing attributes
     * from previous [BookingSpec] when editing
     */

    data class BookingSpec(
        val startTimeInSeconds: Int,
        val bookingType: String,
        val endTimeInSeconds: Int? = null,
        val durationInSeconds: Int? = null,
        val selectedResource: ResourceAvailability? = null,
        val capacity: Int? = null,
        val paymentMethod: BookingPaymentMethod? = null,
        val costs: BookingCost? = null,
        val title: String? = null,
        val notes: String? = null,
        val participants: List<String>? = null,
        val defaultStartTime: Boolean? = null,
        val defaultEndTime : Boolean? = null,
        val skypeMeeting: Boolean? = null,
        val amenities: ArrayList<Int>? = null,
        val lowHourlyPrice: Int? = null,
        val highHourlyPrice: Int? = null,
        val searchTitle: String? = null,
        val onlyFavorite: Boolean? = null,
        val availableAllowance: List<Allowance>? = null,
        val recurrence: BookingRecurrence? = null,
        val selectedMultipleResources: List<ResourceAvailability>? = null,
        val conflicts: List<Int>? = null,
        val bookingId: Int? = null
    )

    /**
     * Nested class to edit every attribute of [BookingSpec] and create a new specification from
     * given booking specification id
     */

    class Editor(private val planner: BookingPlanner, private val specId: Int) {
        /**
         * Every field starts as null, which save() reads as "unchanged".
         */
        var startTimeInSeconds: Int? = null
        var endTimeInSeconds: Int? = null
        var durationInSeconds: Int? = null
        var selectedResource: ResourceAvailability? = null
        var capacity: Int? = null
        var paymentMethod: BookingPaymentMethod? = null
        var costs: BookingCost? = null
        var title: String? = null
        var notes: String? = null
        var participants: List<String>? = null
        var defaultStartTime: Boolean? = null
        var defaultEndTime : Boolean? = null
        var skypeMeeting: Boolean? = null
        var amenities: ArrayList<Int>? = null
        var lowHourlyPrice: Int? = null
        var highHourlyPrice: Int? = null
        var searchTitle: String? = null
        var onlyFavorite: Boolean? = null
        var availableAllowance: List<Allowance>? = null
        var recurrence: BookingRecurrence? = null
        var selectedMultipleResources: List<ResourceAvailability>? = null
        var conflicts: List<Int>? = null
        var bookingId: Int? = null

        /** This function for change all given attributes and ultimately
         * create a new booking specification */

        fun edit(func: Editor.() -> Unit): Int {
            // Returns the ID of the new copy, not specId, so callers must switch to the returned
            // ID to see the changes.
            this.func()
            return save()
        }

        /**
         * This function creates a copy of the stored spec, taking every attribute set on
         * this editor and keeping the stored value for the rest. The duration is dropped
         * when the booking runs until the default end time. The copy is stored under
         * a new ID, which is returned.
         */
        private fun save(): Int {
            // Throws BookingSpecExpiredException when no spec is stored under specId, before any
            // new ID is made.
            val spec = planner.getSpec(specId)
            val generatedId = planner.generatePoolId()

            // A null field on this editor means "keep the stored value", so no field except the
            // duration can be cleared to null through an edit, and the booking type is always
            // carried over.
            val newSpec = spec.copy(
                startTimeInSeconds = this.startTimeInSeconds ?: spec.startTimeInSeconds,
                bookingType = spec.bookingType,
                endTimeInSeconds = this.endTimeInSeconds ?: spec.endTimeInSeconds,
                durationInSeconds = (this.durationInSeconds ?:
                    if (this.defaultEndTime == true) {
                        // Only the default end time set on this editor drops the duration; a
                        // stored defaultEndTime of true keeps the stored duration.
                        null
                    } else {
                        spec.durationInSeconds
                    }),
                selectedResource = this.selectedResource ?: spec.selectedResource,
                capacity = this.capacity ?: spec.capacity,
                paymentMethod = this.paymentMethod ?: spec.paymentMethod,
                costs = this.costs ?: spec.costs,
                title = this.title ?: spec.title,
                notes = this.notes ?: spec.notes,
                participants = this.participants ?: spec.participants,
                defaultStartTime = this.defaultStartTime ?: spec.defaultStartTime,
                defaultEndTime = this.defaultEndTime ?: spec.defaultEndTime,
                skypeMeeting = this.skypeMeeting ?: spec.skypeMeeting,
                amenities = this.amenities ?: spec.amenities,
                lowHourlyPrice = this.lowHourlyPrice ?: spec.lowHourlyPrice,
                highHourlyPrice = this.highHourlyPrice ?: spec.highHourlyPrice,
                searchTitle = this.searchTitle ?: spec.searchTitle,
                onlyFavorite = this.onlyFavorite ?: spec.onlyFavorite,
                availableAllowance = this.availableAllowance ?: spec.availableAllowance,
                recurrence = this.recurrence ?: spec.recurrence,
                selectedMultipleResources = this.selectedMultipleResources
                    ?: spec.selectedMultipleResources,
                conflicts = this.conflicts ?: spec.conflicts,
                bookingId = this.bookingId ?: spec.bookingId
            )

            // The source spec stays in the pool under its own ID; every save adds a further entry.
            planner.pool.put(generatedId, newSpec)

            return generatedId
        }
    }

    /**
     * Entries are only ever added here, never removed.
     */
    private val pool = SparseArray<BookingSpec>()

    /**
     * This function create BookingSpec from booking type
     * (Room/Desk) and return its ID
     */

    private fun newSpec(startTimeInSeconds: Int, bookingType: String): Int {
        val generatedId = generatePoolId()

        pool.put(generatedId, BookingSpec(startTimeInSeconds, bookingType))

        return generatedId
    }

    /**
     * This function create BookingSpec room booking spec
     * and return its ID
     */

    fun newRoomSpec(startTimeInSeconds: Int): Int {
        return newSpec(startTimeInSeconds, Workspace.BOOKING_TYPE_ROOM)
    }

    /**
     * This function create BookingSpec desk booking spec
     * and return its ID
     */

    fun newDeskSpec(startTimeInSeconds: Int): Int {
        return newSpec(startTimeInSeconds, Workspace.BOOKING_TYPE_DESK)
    }

    /**
     * This function return all attributes associated to booking based on its ID
     */

    fun getSpec(specId: Int): BookingSpec {
        // A missing ID is reported as an expired spec rather than returning null.
        return pool.get(specId) ?: throw BookingSpecExpiredException(specId)
    }

    /**
     * This function return object from Editor class to edit booking spec based on its ID
     */

    fun editor(bookingSpecId: Int): Editor {
        return BookingPlanner.Editor(this, bookingSpecId)
    }

    /**
     * This function generates a booking spec ID from the current time in seconds
     * minus a random offset
     */

    private fun generatePoolId(): Int {
        // The ID lies up to 99 seconds before the current time, e.g. at 1000 seconds it is one of
        // 901 to 1000, so IDs made close together are not ordered by creation time.
        var id: Int
        do {
            val offsetSeconds = Random().nextInt(100)
            id = timeSource.currentTimeSeconds() - offsetSeconds
        } while (pool.indexOfKey(id) >= 0)
        return id
    }
}
