/*
 * Static helpers that store a BookingsRepository and a VenueRepository straight into the fields of
 * a RoomBookingConfirmationActivity; each call overwrites whatever the field already held.
 */
package prilatia.net.optixapp.activities.bookings.comfirmation;

import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.venue.VenueRepository;

public final class RoomBookingConfirmationActivity_MembersInjector {
  /**
   * Private constructor, so only the static methods are ever used.
   */
  private RoomBookingConfirmationActivity_MembersInjector() {}

  public static void injectBookingsRepository(RoomBookingConfirmationActivity instance, BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }

  public static void injectVenueRepository(RoomBookingConfirmationActivity instance, VenueRepository venueRepository) {
    instance.venueRepository = venueRepository;
  }
}
