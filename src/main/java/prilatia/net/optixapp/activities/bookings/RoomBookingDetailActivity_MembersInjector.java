/*
 * Fills a RoomBookingDetailActivity's fields from six providers kept since construction.
 * injectMembers first routes optixDb, persistenceUtil and venueRepository through
 * GenericActivity_MembersInjector. It then assigns app, bookingsRepository, venueRepository and
 * timeSource on the activity itself, so the venue provider is called twice per injection. Four
 * static methods set those own fields one at a time from values the caller supplies.
 */
package prilatia.net.optixapp.activities.bookings;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.utilities.TimeSource;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * Holds no state apart from its final providers, so it can be reused across activity instances.
 */
public final class RoomBookingDetailActivity_MembersInjector implements MembersInjector<RoomBookingDetailActivity> {
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<PrilatiaApplication> appProvider;

  private final Provider<BookingsRepository> bookingsRepositoryProvider;

  private final Provider<TimeSource> timeSourceProvider;

  /**
   * Only stores the providers; nothing is requested from them until injectMembers runs.
   */
  public RoomBookingDetailActivity_MembersInjector(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<PrilatiaApplication> appProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<TimeSource> timeSourceProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.appProvider = appProvider;
    this.bookingsRepositoryProvider = bookingsRepositoryProvider;
    this.timeSourceProvider = timeSourceProvider;
  }

  /**
   * Static factory taking the same six providers in the constructor's order.
   */
  public static MembersInjector<RoomBookingDetailActivity> create(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<PrilatiaApplication> appProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<TimeSource> timeSourceProvider) {
    return new RoomBookingDetailActivity_MembersInjector(
        optixDbProvider,
        persistenceUtilProvider,
        venueRepositoryProvider,
        appProvider,
        bookingsRepositoryProvider,
        timeSourceProvider);
  }

  /**
   * Each call queries every provider again, so a second injection may leave fields pointing to new
   * objects unless a binding is scoped.
   */
  @Override
  public void injectMembers(RoomBookingDetailActivity instance) {
    GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    instance.app = appProvider.get();
    instance.bookingsRepository = bookingsRepositoryProvider.get();
    // This second get() on venueRepositoryProvider yields the same object as the one handed to the
    // GenericActivity setter only if the provider returns one instance; otherwise the two fields
    // hold different objects.
    instance.venueRepository = venueRepositoryProvider.get();
    instance.timeSource = timeSourceProvider.get();
  }

  public static void injectApp(
      RoomBookingDetailActivity instance, PrilatiaApplication app) {
    instance.app = app;
  }

  public static void injectBookingsRepository(
      RoomBookingDetailActivity instance, BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }

  /**
   * Sets only this activity's venueRepository field and leaves the value set through
   * GenericActivity_MembersInjector untouched.
   */
  public static void injectVenueRepository(
      RoomBookingDetailActivity instance, VenueRepository venueRepository) {
    instance.venueRepository = venueRepository;
  }

  /**
   * Assigns the supplied TimeSource as it is, null included.
   */
  public static void injectTimeSource(
      RoomBookingDetailActivity instance, TimeSource timeSource) {
    instance.timeSource = timeSource;
  }
}
