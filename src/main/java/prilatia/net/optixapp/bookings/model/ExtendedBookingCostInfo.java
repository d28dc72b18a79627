package prilatia.net.optixapp.bookings.model;

import prilatia.net.optixapp.dataModels.BookingCost;

/**
 * The cost of a booking after extending it by extendedMinutes.
 */
public class ExtendedBookingCostInfo {

    public final BookingCost bookingCost;
    public final int extendedMinutes;

    public ExtendedBookingCostInfo(BookingCost bookingCost, int extendedMinutes) {
        this.bookingCost = bookingCost;
        this.extendedMinutes = extendedMinutes;
    }
}
