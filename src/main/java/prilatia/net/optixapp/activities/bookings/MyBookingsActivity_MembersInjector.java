/*
 * Fills a MyBookingsActivity's dependency fields from six providers. After construction, each
 * injectMembers call gets one value from every provider. Three of these go to the fields handled
 * by GenericActivity_MembersInjector, then app, bookingsRepository and userRepository are assigned
 * directly. The static inject methods set one of those last three from a supplied value, without
 * any provider.
 */
package prilatia.net.optixapp.activities.bookings;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * Every field is final and set only in the constructor, so one injector can serve any number of
 * activities.
 */
public final class MyBookingsActivity_MembersInjector implements MembersInjector<MyBookingsActivity> {
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<PrilatiaApplication> appProvider;

  private final Provider<BookingsRepository> bookingsRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  /**
   * Stores the providers without calling them or checking them for null; a null provider fails
   * only when injectMembers calls get() on it.
   */
  public MyBookingsActivity_MembersInjector(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<PrilatiaApplication> appProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.appProvider = appProvider;
    this.bookingsRepositoryProvider = bookingsRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  /**
   * Static factory that only forwards its arguments, in the same order, to the constructor.
   */
  public static MembersInjector<MyBookingsActivity> create(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<PrilatiaApplication> appProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider) {
    return new MyBookingsActivity_MembersInjector(
        optixDbProvider,
        persistenceUtilProvider,
        venueRepositoryProvider,
        appProvider,
        bookingsRepositoryProvider,
        userRepositoryProvider);
  }

  /**
   * venueRepositoryProvider is asked only once here, for the GenericActivity setter, and this
   * injector assigns no venue field of its own.
   */
  @Override
  public void injectMembers(MyBookingsActivity instance) {
    GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    // Because these fields are assigned from this class, app, bookingsRepository and
    // userRepository must be visible from this package and cannot be private in the activity.
    instance.app = appProvider.get();
    instance.bookingsRepository = bookingsRepositoryProvider.get();
    instance.userRepository = userRepositoryProvider.get();
  }

  /**
   * Assigns the value as given, null included, and leaves the GenericActivity fields as they are.
   */
  public static void injectApp(
      MyBookingsActivity instance, PrilatiaApplication app) {
    instance.app = app;
  }

  public static void injectBookingsRepository(
      MyBookingsActivity instance, BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }

  public static void injectUserRepository(
      MyBookingsActivity instance, UserRepository userRepository) {
    instance.userRepository = userRepository;
  }
}
