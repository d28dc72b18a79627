/*
 * Holds a booking's recurrence rule, both as its rule string and as its separate parts. It decides
 * whether those parts match a preset or form a custom pattern, and passes the object between
 * Android components through Parcel. checkIfCustomRecurrence relies on the two preset checks.
 * writeToParcel and Creator.createFromParcel must handle fields in the same order with the same
 * null markers. The extension functions at the end build instances from the recurrence fragment of
 * API query and mutation results.
 */
package prilatia.net.optixapp.bookings.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList
import java.util.Calendar

import prilatia.net.optixapp.BookingQuery
import prilatia.net.optixapp.BookingSetInviteeStatusMutation
import prilatia.net.optixapp.BookingsDraftQuery
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.type.RecurrenceFrequency as ApiRecurrenceFrequency

/**
 * A null interval, count or until means absent, and the checks below also treat a negative count
 * or until as absent. until is the only var, which is why each use needs !! after its null check
 * instead of a smart cast.
 */
data class BookingRecurrence (
    val rule: String,
    val freq: RecurrenceFrequency,
    val interval: Int?,
    val count: Int?,
    var until: Int?,
    val byMonthDay: List<Int>?,
    val byDay: List<String>?,
    val description: String
): Parcelable
{
    // A rule is custom unless it matches one of the presets: biweekly, weekdays,
    // weekly on the start day, or a plain repeat of the base frequency.
    fun checkIfCustomRecurrence(startTimeDayOfWeek: Int): Boolean
    {
        // NEVER is never custom, whatever the other parts hold.
        if (freq == RecurrenceFrequency.NEVER) {
            return false
        }

        if (freq == RecurrenceFrequency.WEEKLY) {
            if (checkIfBiweeklyRecurrence() || checkIfWeekdayRecurrence()) {
                return false
            }
        }

        // Weekly on one day is a preset only when that day is the booking's start day, given as a
        // Calendar constant. For example, byDay ["MO"] with Calendar.MONDAY and no count or until
        // returns false. The same rule with a Tuesday start falls through and returns true.
        // Interval 2 passes here as well. The size check also makes byDay non-null for byDay[0].
        if (
            freq == RecurrenceFrequency.WEEKLY &&
            (interval == null || interval == 1 || interval == 2) &&
            byDay?.size == 1 &&
            (byMonthDay == null || byMonthDay.size == 0) &&
            (count == null || count < 0) &&
            (until == null || until!! < 0) &&
                (byDay[0].equals("SU") && startTimeDayOfWeek == Calendar.SUNDAY ||
                        byDay[0].equals("MO") && startTimeDayOfWeek == Calendar.MONDAY ||
                        byDay[0].equals("TU") && startTimeDayOfWeek == Calendar.TUESDAY ||
                        byDay[0].equals("WE") && startTimeDayOfWeek == Calendar.WEDNESDAY ||
                        byDay[0].equals("TH") && startTimeDayOfWeek == Calendar.THURSDAY ||
                        byDay[0].equals("FR") && startTimeDayOfWeek == Calendar.FRIDAY ||
                        byDay[0].equals("SA") && startTimeDayOfWeek == Calendar.SATURDAY)
        )
        {
            return false
        }

        // Anything else is a preset only as a bare repeat of freq: interval null or 1, with no
        // by-lists and no end. DAILY with interval 1 gives false and DAILY with interval 3 gives
        // true. A count of 0 counts as custom because only null or negative counts pass.
        return !(
                (interval == null || interval == 1) &&
                        (byDay == null || byDay.size == 0) &&
                        (byMonthDay == null || byMonthDay?.size == 0) &&
                        (count == null || count < 0) &&
                        (until == null || until!! < 0)
        )
    }

    // The day list must be empty, and any count or until of 0 or more rules it out.
    fun checkIfBiweeklyRecurrence(): Boolean {
        return freq == RecurrenceFrequency.WEEKLY &&
            interval != null && interval == 2 &&
            (byDay == null || byDay.size == 0) &&
            (byMonthDay == null || byMonthDay?.size == 0) &&
            (count == null || count < 0) &&
            (until == null || until!! < 0)
    }

    // Only the entry count and the absence of SA and SU are checked, so the five entries need not
    // be distinct.
    fun checkIfWeekdayRecurrence(): Boolean {
        return freq == RecurrenceFrequency.WEEKLY &&
            (interval == null || (interval != null && interval == 1)) &&
            (byDay?.size == 5 && byDay?.find { it.equals("SA") || it.equals("SU") } == null) &&
            (byMonthDay == null || byMonthDay?.size == 0) &&
            (count == null || count < 0) &&
            (until == null || until!! < 0)
    }

    // No file descriptors are written, so no content flags are reported.
    override fun describeContents(): Int {
        return 0
    }

    // The write order here is the read order in Creator.createFromParcel. Moving or adding a field
    // on one side shifts every later read onto the wrong value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(rule)
        // Stored by constant name and restored with valueOf, which throws for a name that is not a
        // RecurrenceFrequency constant.
        parcel.writeString(freq.name)

        // Each nullable Int is written as a 1 marker followed by its value, or as a lone 0, so
        // null stays distinct from a real 0. For example, interval 2 writes 1 then 2.
        if (interval != null) {
            parcel.writeInt(1)
            parcel.writeInt(interval)
        } else {
            parcel.writeInt(0)
        }

        if (count != null) {
            parcel.writeInt(1)
            parcel.writeInt(count)
        } else {
            parcel.writeInt(0)
        }

        if (until != null) {
            parcel.writeInt(1)
            parcel.writeInt(until!!)
        } else {
            parcel.writeInt(0)
        }

        // The size follows the marker so the reader knows how many Ints come next. For example,
        // [1, 15] writes 1, 2, 1, 15.
        if (byMonthDay != null) {
            parcel.writeInt(1)
            parcel.writeInt(byMonthDay.size)

            for (i in byMonthDay) {
                parcel.writeInt(i)
            }
        } else {
            parcel.writeInt(0)
        }

        // Uses Parcel's own string-list encoding, which createStringArrayList reads back.
        parcel.writeStringList(byDay)
        parcel.writeString(description)
    }

    class Creator : Parcelable.Creator<BookingRecurrence> {
        override fun createFromParcel(parcel: Parcel): BookingRecurrence {
            // rule and description are non-null properties, so the strings written for them are
            // expected back as non-null.
            val rule = parcel.readString()!!
            val freq = RecurrenceFrequency.valueOf(parcel.readString()!!)

            var interval: Int? = null
            // The marker decides whether the next Int is consumed. Reading out of step misaligns
            // every field after it.
            if (parcel.readInt() != 0) {
                interval = parcel.readInt()
            }

            var count: Int? = null
            if (parcel.readInt() != 0) {
                count = parcel.readInt()
            }


            var until: Int? = null
            if (parcel.readInt() != 0) {
                until = parcel.readInt()
            }

            var byMonthDay: MutableList<Int>? = null
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                // An empty list written with marker 1 comes back as an empty list, not null.
                byMonthDay = ArrayList(size)
                for (i in 0 until size) {
                    byMonthDay!!.add(parcel.readInt())
                }
            }

            val byDay = parcel.createStringArrayList()
            val description = parcel.readString()!!

            return BookingRecurrence(rule, freq, interval, count, until, byMonthDay, byDay, description)
        }

        override fun newArray(parcelSize: Int): Array<BookingRecurrence?> {
            return arrayOfNulls(parcelSize)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookingRecurrence> = Creator()
    }
}

/**
 * Copies the recurrence fragment's rule, parts and description unchanged. An API frequency outside
 * the four listed becomes UNKNOWN, and none of these functions produce NEVER.
 */
fun BookingsDraftQuery.Recurrence.parseRecurrence(): BookingRecurrence
{
    val recurrenceFragment = this.fragments().recurrenceFragment()
    val rule = recurrenceFragment.rrule()

    val parts = recurrenceFragment.parts()
    val freq =
        when (parts.freq()) {
            ApiRecurrenceFrequency.DAILY -> RecurrenceFrequency.DAILY
            ApiRecurrenceFrequency.WEEKLY -> RecurrenceFrequency.WEEKLY
            ApiRecurrenceFrequency.MONTHLY -> RecurrenceFrequency.MONTHLY
            ApiRecurrenceFrequency.YEARLY -> RecurrenceFrequency.YEARLY
            else -> RecurrenceFrequency.UNKNOWN
        }
    val interval: Int? = parts.interval()
    val count: Int? = parts.count()
    val until: Int? = parts.until()
    val byMonthDay: List<Int>? = parts.bymonthday()
    val byDay: List<String>? = parts.byday()

    val description = recurrenceFragment.description()

    return BookingRecurrence(rule, freq, interval, count, until, byMonthDay, byDay, description)
}

/**
 * Same mapping for HomeScreenQuery, and a change to the frequency mapping has to be made in all
 * five functions.
 */
fun HomeScreenQuery.Recurrence.parseRecurrence(): BookingRecurrence
{
    val recurrenceFragment = this.fragments().recurrenceFragment()
    val rule = recurrenceFragment.rrule()

    val parts = recurrenceFragment.parts()
    val freq =
        when (parts.freq()) {
            ApiRecurrenceFrequency.DAILY -> RecurrenceFrequency.DAILY
            ApiRecurrenceFrequency.WEEKLY -> RecurrenceFrequency.WEEKLY
            ApiRecurrenceFrequency.MONTHLY -> RecurrenceFrequency.MONTHLY
            ApiRecurrenceFrequency.YEARLY -> RecurrenceFrequency.YEARLY
            else -> RecurrenceFrequency.UNKNOWN
        }
    val interval: Int? = parts.interval()
    val count: Int? = parts.count()
    val until: Int? = parts.until()
    val byMonthDay: List<Int>? = parts.bymonthday()
    val byDay: List<String>? = parts.byday()

    val description = recurrenceFragment.description()

    return BookingRecurrence(rule, freq, interval, count, until, byMonthDay, byDay, description)
}


/**
 * Same mapping for BookingQuery results.
 */
fun BookingQuery.Recurrence.parseRecurrence(): BookingRecurrence
{
    val recurrenceFragment = this.fragments().recurrenceFragment()
    val rule = recurrenceFragment.rrule()

    val parts = recurrenceFragment.parts()
    val freq =
        when (parts.freq()) {
            ApiRecurrenceFrequency.DAILY -> RecurrenceFrequency.DAILY
            ApiRecurrenceFrequency.WEEKLY -> RecurrenceFrequency.WEEKLY
            ApiRecurrenceFrequency.MONTHLY -> RecurrenceFrequency.MONTHLY
            ApiRecurrenceFrequency.YEARLY -> RecurrenceFrequency.YEARLY
            else -> RecurrenceFrequency.UNKNOWN
        }
    val interval: Int? = parts.interval()
    val count: Int? = parts.count()
    val until: Int? = parts.until()
    val byMonthDay: List<Int>? = parts.bymonthday()
    val byDay: List<String>? = parts.byday()

    val description = recurrenceFragment.description()

    return BookingRecurrence(rule, freq, interval, count, until, byMonthDay, byDay, description)
}

/**
 * Same mapping for BookingsQuery results.
 */
fun BookingsQuery.Recurrence.parseRecurrence(): BookingRecurrence
{
    val recurrenceFragment = this.fragments().recurrenceFragment()
    val rule = recurrenceFragment.rrule()

    val parts = recurrenceFragment.parts()
    val freq =
        when (parts.freq()) {
            ApiRecurrenceFrequency.DAILY -> RecurrenceFrequency.DAILY
            ApiRecurrenceFrequency.WEEKLY -> RecurrenceFrequency.WEEKLY
            ApiRecurrenceFrequency.MONTHLY -> RecurrenceFrequency.MONTHLY
            ApiRecurrenceFrequency.YEARLY -> RecurrenceFrequency.YEARLY
            else -> RecurrenceFrequency.UNKNOWN
        }
    val interval: Int? = parts.interval()
    val count: Int? = parts.count()
    val until: Int? = parts.until()
    val byMonthDay: List<Int>? = parts.bymonthday()
    val byDay: List<String>? = parts.byday()

    val description = recurrenceFragment.description()

    return BookingRecurrence(rule, freq, interval, count, until, byMonthDay, byDay, description)
}

/**
 * Same mapping for BookingSetInviteeStatusMutation results.
 */
fun BookingSetInviteeStatusMutation.Recurrence.parseRecurrence(): BookingRecurrence
{
    val recurrenceFragment = this.fragments().recurrenceFragment()
    val rule = recurrenceFragment.rrule()

    val parts = recurrenceFragment.parts()
    val freq =
        when (parts.freq()) {
            ApiRecurrenceFrequency.DAILY -> RecurrenceFrequency.DAILY
            ApiRecurrenceFrequency.WEEKLY -> RecurrenceFrequency.WEEKLY
            ApiRecurrenceFrequency.MONTHLY -> RecurrenceFrequency.MONTHLY
            ApiRecurrenceFrequency.YEARLY -> RecurrenceFrequency.YEARLY
            else -> RecurrenceFrequency.UNKNOWN
        }
    val interval: Int? = parts.interval()
    val count: Int? = parts.count()
    val until: Int? = parts.until()
    val byMonthDay: List<Int>? = parts.bymonthday()
    val byDay: List<String>? = parts.byday()

    val description = recurrenceFragment.description()

    return BookingRecurrence(rule, freq, interval, count, until, byMonthDay, byDay, description)
}
