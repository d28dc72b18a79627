/*
 * Populates a RoomDetailsActivity from six providers stored at construction. Each injectMembers
 * call gets one value per provider, except venueRepositoryProvider, which is asked twice. The
 * first venue value goes to the GenericActivity field through GenericActivity_MembersInjector, and
 * the second to the activity's own venueRepository. userRepository, bookingsRepository and app are
 * assigned directly, and the static inject methods set each own field from a given value.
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
 * Its only state is six final providers, so the same injector can be applied to many activities.
 */
public final class RoomDetailsActivity_MembersInjector implements MembersInjector<RoomDetailsActivity> {
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<BookingsRepository> bookingsRepositoryProvider;

  private final Provider<PrilatiaApplication> appProvider;

  /**
   * The parameter order puts userRepository and bookingsRepository before app, and create uses the
   * same order.
   */
  public RoomDetailsActivity_MembersInjector(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<PrilatiaApplication> appProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.bookingsRepositoryProvider = bookingsRepositoryProvider;
    this.appProvider = appProvider;
  }

  /**
   * Does nothing but call the constructor with its arguments.
   */
  public static MembersInjector<RoomDetailsActivity> create(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<PrilatiaApplication> appProvider) {
    return new RoomDetailsActivity_MembersInjector(
        optixDbProvider,
        persistenceUtilProvider,
        venueRepositoryProvider,
        userRepositoryProvider,
        bookingsRepositoryProvider,
        appProvider);
  }

  /**
   * Repeating this on one activity queries every provider again, so fields may end up holding new
   * objects unless a binding is scoped.
   */
  @Override
  public void injectMembers(RoomDetailsActivity instance) {
    GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    // Back-to-back calls to the same provider: the two venue fields share one object only if that
    // provider returns the same instance each time.
    instance.venueRepository = venueRepositoryProvider.get();
    instance.userRepository = userRepositoryProvider.get();
    instance.bookingsRepository = bookingsRepositoryProvider.get();
    // Direct writes like this one need the activity's fields to be accessible from this package.
    instance.app = appProvider.get();
  }

  public static void injectVenueRepository(
      RoomDetailsActivity instance, VenueRepository venueRepository) {
    instance.venueRepository = venueRepository;
  }

  public static void injectUserRepository(
      RoomDetailsActivity instance, UserRepository userRepository) {
    instance.userRepository = userRepository;
  }

  public static void injectBookingsRepository(
      RoomDetailsActivity instance, BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }

  /**
   * Sets only app, with no provider and no null check.
   */
  public static void injectApp(
      RoomDetailsActivity instance, PrilatiaApplication app) {
    instance.app = app;
  }
}
