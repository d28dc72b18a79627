/*
 * Static setters that assign the application, the bookings repository and the venue repository to
 * an ActiveBookingActivity's fields. The private constructor keeps the class from being
 * instantiated. Each call simply overwrites its field.
 */
package prilatia.net.optixapp.bookings.active;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.venue.VenueRepository;

public final class ActiveBookingActivity_MembersInjector {
  private ActiveBookingActivity_MembersInjector() {}

  public static void injectApp(ActiveBookingActivity instance, PrilatiaApplication app) {
    instance.app = app;
  }

  public static void injectBookingsRepository(ActiveBookingActivity instance, BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }

  public static void injectVenueRepository(ActiveBookingActivity instance, VenueRepository venueRepository) {
    instance.venueRepository = venueRepository;
  }
}
