/*
 * Injects a RecurrenceCustomActivity from four providers. injectMembers hands the first three
 * values to the static setters of GenericActivity_MembersInjector and assigns the bookings
 * repository directly. The providers are stored once at construction and asked again on each
 * injection, while injectBookingsRepository sets that one field from a supplied value.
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
 * Unchanged after construction, so one injector instance can inject any number of activities.
 */
public final class RecurrenceCustomActivity_MembersInjector implements MembersInjector<RecurrenceCustomActivity> {
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<BookingsRepository> bookingsRepositoryProvider;

  /**
   * Keeps the providers without calling them; a null provider shows up only as a
   * NullPointerException when injectMembers reaches it.
   */
  public RecurrenceCustomActivity_MembersInjector(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.bookingsRepositoryProvider = bookingsRepositoryProvider;
  }

  /**
   * Only forwards to the constructor, in the same argument order.
   */
  public static MembersInjector<RecurrenceCustomActivity> create(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider) {
    return new RecurrenceCustomActivity_MembersInjector(
        optixDbProvider,
        persistenceUtilProvider,
        venueRepositoryProvider,
        bookingsRepositoryProvider);
  }

  @Override
  public void injectMembers(RecurrenceCustomActivity instance) {
    GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    // Assigned after the GenericActivity fields; the direct write requires bookingsRepository to
    // be accessible from this package.
    instance.bookingsRepository = bookingsRepositoryProvider.get();
  }

  /**
   * Sets the field to the value as given, null included, without any provider.
   */
  public static void injectBookingsRepository(
      RecurrenceCustomActivity instance, BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }
}
