/*
 * Builds homepage workspace items from availability query results. An item survives only if it has
 * both a resource fragment and at least one available slot. The first slot supplies the start and
 * end times, and the resource fields fill the rest, with durations converted from seconds into
 * hours or days.
 */
package prilatia.net.optixapp.homepage.data.sections

import java.util.Date
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.Image
import prilatia.net.optixapp.fragment.ResourceFragment
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.utilities.AppUtil

fun List<HomeScreenQuery.Item2>.toAvailabilityList(): List<WorkspaceItem> {
    return mapNotNull { availability ->
        availability
            .resource_availability()?.resource()?.fragments()
            ?.resourceFragment()?.let { resource ->
            availability.resource_availability()?.available()?.firstOrNull()?.let { available ->
                WorkspaceItem(
                    ResourceAvailability(
                        _wsId = AppUtil.parseStringToInt(resource.resource_id()),
                        _name = resource.name(),
                        _title = resource.name(),
                        _times = ResourceAvailability.Times(
                            start = available.start_timestamp().toDate(),
                            end = available.end_timestamp().toDate()
                        ),
                        _image = resource.image().toImage(),
                        availableWorkspacesCount = 1,
                        _workspaces = null,
                        minimumBookingInHours = (resource.min_booking_duration_sec()?.toFloat() ?: 0f) / 3600f,
                        maximumBooking = (resource.max_booking_duration_sec()?.toFloat() ?: 0f) / 3600f,
                        availableAllDay = resource.is_bookable_outside_service_hours(),
                        maxFutureDays = TimeUnit.SECONDS.toDays(resource.max_advance_booking_sec()?.toLong() ?: 0).toInt(),
                        capacity = resource.capacity(),
                        description = resource.description(),
                        enableRecurringBookings = resource.can_have_recurring_bookings()
                    )
                )
            }
        }}
}

/**
 * Copies each image size field one to one into the app's Image model.
 */
private fun ResourceFragment.Image.toImage() =
    Image(
        xlarge2x = this.xlarge_2x(),
        xlarge = this.xlarge(),
        large2x = this.large_2x(),
        large = this.large(),
        thumb = this.thumb()
    )

// Timestamps arrive in seconds.
private fun Int.toDate(): Date {
    // Multiplying by 1000L widens to Long first, so a seconds value near 2,000,000,000 converts to
    // milliseconds without Int overflow.
    return Date(this * 1000L)
}
