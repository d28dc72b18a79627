/*
 * Holds a calendar day as year, 1-based month and day, read from a Date in a given time zone, with
 * a null Date meaning now. The first argument of the Calendar constructor sets the calendar's
 * time, so the month and day arguments read the updated calendar.
 */
package prilatia.net.optixapp.utilities

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * A calendar day; month is 1-based.
 */
data class DateYMD(val year: Int, val month: Int, val day: Int) {

    constructor(calendar: Calendar, date: Date?) : this(
            calendar.run { time = date ?: Date(); get(Calendar.YEAR) },
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH))

    constructor(timeZone: TimeZone, date: Date) : this(Calendar.getInstance(timeZone), date)

    fun isEqual(other: DateYMD): Boolean = this == other
}
