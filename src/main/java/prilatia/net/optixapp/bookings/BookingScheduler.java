/*
 * Computes the bookable window of a day at a venue location and turns bookings into scheduler
 * items, working in minutes of the day in the venue's time zone. The start and end calculators
 * look up the location's operation hours for the weekday of a check-in timestamp. For today they
 * start from the current time rounded up; for other days they use opening and closing hours unless
 * the hours warning is ignored. Other helpers test closed days, day limits and the first start
 * timestamp for today. One more pads a workspace list with unavailable entries built from the
 * shared APIVenueService.workspaces list.
 */
package prilatia.net.optixapp.bookings;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.dataModels.BookingInfoWithUserInfo;
import prilatia.net.optixapp.dataModels.OperationHour;
import prilatia.net.optixapp.dataModels.SchedulerItemInfo;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

public final class BookingScheduler {

    /**
     * Minute count of a full day, used as the end-of-day value instead of minute 0.
     */
    public static final int DAY_MINUTES_MIDNIGHT = 1440;
    /**
     * Fifteen minutes in seconds (900), subtracted from the current Unix timestamp so a start for
     * today may lie slightly in the past.
     */
    private static final int PAST_BOOKING_ALLOWANCE = (int) TimeUnit.MINUTES.toSeconds(15);

    private BookingScheduler() {}

    static List<SchedulerItemInfo> createSchedulerItemsFromBookings(Context context, TimeZone venueTz, List<BookingInfoWithUserInfo> bookings) {
        List<SchedulerItemInfo> items = new ArrayList<>();
        for (BookingInfoWithUserInfo booking : bookings) {
            int startMinutes = AppUtil.getDayMinutes(context, booking.checkinTime, venueTz);
            // The end uses the variant whose name says hour 0 counts as 24, matching
            // DAY_MINUTES_MIDNIGHT as end of day.
            int endMinutes = AppUtil.getDayMinutesWithHour0As24(context, booking.checkoutTime, venueTz);
            // Every booking item gets the same colour; the user's name is attached for display.
            SchedulerItemInfo activeBookingInfo = new SchedulerItemInfo(startMinutes, endMinutes, ContextCompat.getColor(context, R.color.black_quaternary));
            activeBookingInfo.setUserInformation(booking.userFirstname, booking.userLastname);
            items.add(activeBookingInfo);
        }
        return items;
    }

    public static int calculateAvailableStartMinute(Context context, VenueLocation location, boolean ignoreHoursWarning, int checkinTime) {
        // Without a location, the day is treated as open from minute 0.
        if (location == null) return 0;

        TimeZone venueTz = AppUtil.getVenueTimezone(context, location);
        boolean isToday = AppUtil.isToday(context, checkinTime, venueTz);
        int dayOfWeek = AppUtil.getDayOfWeek(context, checkinTime, venueTz);
        // operationHours is indexed by the weekday value from AppUtil.getDayOfWeek, so it must
        // hold an entry for every value that can return.
        OperationHour operationHour = location.operationHours.get(dayOfWeek);
        int availableStartMinute = 0;
        if (isToday) {
            // Despite its name this is a Unix timestamp in seconds, moved 15 minutes back; at
            // 10:07 venue time it becomes 9:52 before rounding up.
            int minutes = (int) (AppUtil.getCalendarInstance(venueTz).getTimeInMillis() / 1000) - PAST_BOOKING_ALLOWANCE;
            // With hours ignored the start is only clamped at minute 0. Otherwise it is the later
            // of the rounded time and opening time, so 9:52 against a 10:00 opening gives 600.
            if (ignoreHoursWarning)
                availableStartMinute = Math.max(AppUtil.getDayMinutes(context, AppUtil.roundUpUnixTimestamp(minutes), venueTz), 0);
            else
                availableStartMinute =  Math.max(AppUtil.getDayMinutes(context, AppUtil.roundUpUnixTimestamp(minutes), venueTz), operationHour.openingAtDayMinutes);
        } else if (!ignoreHoursWarning) {
            // Other days start at opening time, or stay at minute 0 when hours are ignored.
            availableStartMinute = operationHour.openingAtDayMinutes;
        }
        return availableStartMinute;
    }

    public static int calculateAvailableEndMinute(Context context, VenueLocation location, boolean ignoreHoursWarning, int checkinTime) {
        TimeZone venueTz = AppUtil.getVenueTimezone(context, location);
        boolean isToday = AppUtil.isToday(context, checkinTime, venueTz);
        int dayOfWeek = AppUtil.getDayOfWeek(context, checkinTime, venueTz);
        OperationHour operationHour = location.operationHours.get(dayOfWeek);
        // Defaults to end of day, which is kept for other days when hours are ignored.
        int availableEndMinute = DAY_MINUTES_MIDNIGHT;
        if (isToday) {
            // Current Unix time in seconds with no past allowance, unlike the start calculation.
            int round = (int) (AppUtil.getCalendarInstance(venueTz).getTimeInMillis() / 1000);
            // Both branches take the maximum. With hours ignored the result is at least 1440;
            // otherwise it is at least the closing minute, and a current time later than closing
            // pushes the end to now.
            if (ignoreHoursWarning)
                availableEndMinute = Math.max(AppUtil.getDayMinutesWithHour0As24(context, AppUtil.roundUpUnixTimestamp(round), venueTz), DAY_MINUTES_MIDNIGHT);
            else
                availableEndMinute = Math.max(AppUtil.getDayMinutesWithHour0As24(context, AppUtil.roundUpUnixTimestamp(round), venueTz), operationHour.closingAtDayMinutes);
        } else if (!ignoreHoursWarning) {
            availableEndMinute = operationHour.closingAtDayMinutes;
        }
        return availableEndMinute;
    }

    public static boolean isWorkspaceClosed(Context context, VenueLocation location, boolean ignoreClosedDay, int checkinTime) {
        TimeZone venueTz = AppUtil.getVenueTimezone(context, location);
        int dayOfWeek = AppUtil.getDayOfWeek(context, checkinTime, venueTz);
        OperationHour operationHour = location.operationHours.get(dayOfWeek);

        // A day is closed only when its hours are flagged closed and closed days are not being
        // ignored.
        return !ignoreClosedDay && operationHour.isClosed;
    }

    public static boolean isBookingOffWorkspaceDayLimit(Context context, VenueLocation location, int workspaceLimit, int checkinTime) {
        // A limit of 0 means no limit. Otherwise a check-in more days ahead than the limit is off
        // limit, so a limit of 7 with a check-in 8 days ahead gives true.
        return AppUtil.daysSinceToday(context, checkinTime) > workspaceLimit && workspaceLimit != 0;
    }

    public static int calculateFirstPossibleStartTimestampForToday(Context context, boolean acceptPastBooking) {
        // Pass true to allow a start up to 15 minutes in the past; the adjusted current time is
        // then rounded up by AppUtil.roundUpUnixTimestamp.
        int pastBookingAllowance = acceptPastBooking ? PAST_BOOKING_ALLOWANCE : 0;
        int timestamp = (int) (AppUtil.getCalendarInstance(context).getTimeInMillis() / 1000);
        timestamp = timestamp - pastBookingAllowance;
        return AppUtil.roundUpUnixTimestamp(timestamp);
    }

    public static List<Workspace> fillInMissingWorkspaces(List<Workspace> bookableWorkspaces, int locationId, String type, int workspaceCapacity) {

        ArrayList<Workspace> allWorkspaces = new ArrayList<>();
        // A type that is neither room nor desk leaves the full list empty, so the input comes back
        // unchanged.
        if (type.equalsIgnoreCase(Workspace.BOOKING_TYPE_ROOM)) {
            allWorkspaces = Workspace.getMeetingRoomWorkspaces(APIVenueService.workspaces);
        } else if (type.equalsIgnoreCase(Workspace.BOOKING_TYPE_DESK)) {
            allWorkspaces = Workspace.getHotDeskWorkspaces(APIVenueService.workspaces);
        }

        // Padding happens only when fewer workspaces are bookable than exist of this type.
        if (bookableWorkspaces.size() < allWorkspaces.size()) {
            for (int i = 0; i < allWorkspaces.size(); i++) {
                boolean exist = false;
                for (int j = 0; j < bookableWorkspaces.size(); j++) {
                    // Workspaces are matched by wsId; the inner loop keeps scanning after a match.
                    if (allWorkspaces.get(i).wsId == bookableWorkspaces.get(j).wsId) {
                        exist = true;
                    }
                }
                if (!exist) {
                    // A new Workspace is built from the listed one and marked unavailable with -1
                    // seats.
                    Workspace missing = new Workspace(allWorkspaces.get(i));
                    missing.notAvailable = true;
                    missing.availableSeatsCount = -1;

                   // A capacity of -1 turns off the capacity filter. Otherwise workspaces that are
                   // too small are skipped, as are those at other locations.
                   if (workspaceCapacity == -1 || missing.capacity >= workspaceCapacity ) {
                       if(missing.locationId == locationId){
                           // Entries are appended to the caller's own list, which is also what
                           // gets returned.
                           bookableWorkspaces.add(missing);
                       }
                   }
                }
            }
        }

        return bookableWorkspaces;
    }
}
