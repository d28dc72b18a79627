/*
 * Static helpers that each write one dependency into the matching field of a BookingEditActivity.
 * Because they assign the fields directly, those fields cannot be private. The private constructor
 * keeps the class from being instantiated.
 */
package prilatia.net.optixapp.activities.bookings;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.utilities.TimeSource;
import prilatia.net.optixapp.venue.VenueRepository;

public final class BookingEditActivity_MembersInjector {
  private BookingEditActivity_MembersInjector() {}

  public static void injectBookingsRepository(BookingEditActivity instance, BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }

  public static void injectVenueRepository(BookingEditActivity instance, VenueRepository venueRepository) {
    instance.venueRepository = venueRepository;
  }

  public static void injectApp(BookingEditActivity instance, PrilatiaApplication app) {
    instance.app = app;
  }

  public static void injectTimeSource(BookingEditActivity instance, TimeSource timeSource) {
    instance.timeSource = timeSource;
  }
}
