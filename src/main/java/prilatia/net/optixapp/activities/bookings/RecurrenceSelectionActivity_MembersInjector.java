/*
 * Gives a RecurrenceSelectionActivity its dependencies from four stored providers. Each
 * injectMembers call takes one value from each provider. The optixDb, persistenceUtil and
 * venueRepository values go through GenericActivity_MembersInjector, and bookingsRepository is
 * written straight into the activity. injectBookingsRepository lets a caller set that one field
 * from a value it already holds.
 */
package prilatia.net.optixapp.activities.bookings;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * Its only state is the four final providers, fixed when the injector is built.
 */
public final class RecurrenceSelectionActivity_MembersInjector implements MembersInjector<RecurrenceSelectionActivity> {
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<BookingsRepository> bookingsRepositoryProvider;

  /**
   * No dependency is created here; the providers are first called in injectMembers.
   */
  public RecurrenceSelectionActivity_MembersInjector(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.bookingsRepositoryProvider = bookingsRepositoryProvider;
  }

  /**
   * Equivalent to calling the constructor with the same arguments.
   */
  public static MembersInjector<RecurrenceSelectionActivity> create(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider) {
    return new RecurrenceSelectionActivity_MembersInjector(
        optixDbProvider,
        persistenceUtilProvider,
        venueRepositoryProvider,
        bookingsRepositoryProvider);
  }

  /**
   * Calling this again on the same activity asks every provider anew, which may replace fields
   * with different objects if a binding is unscoped.
   */
  @Override
  public void injectMembers(RecurrenceSelectionActivity instance) {
    GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    instance.bookingsRepository = bookingsRepositoryProvider.get();
  }

  /**
   * Assigns exactly the value passed, with no null check.
   */
  public static void injectBookingsRepository(
      RecurrenceSelectionActivity instance, BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }
}
