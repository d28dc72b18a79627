/*
 * Fills a BookingSchedulerActivity's dependency fields from seven javax.inject providers that one
 * injector holds. The constructor, or the create factory, stores the providers once. Each
 * injectMembers call then asks every provider for a value and writes it into the given activity:
 * first the three fields handled by GenericActivity_MembersInjector, then the activity's own
 * fields. The static inject methods each set one own field from a value the caller already has,
 * without any provider.
 */
package prilatia.net.optixapp.activities.bookings;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.teams.TeamRepository;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * Holds no mutable state, since every field is a final provider, so one injector can be reused for
 * any number of activity instances.
 */
public final class BookingSchedulerActivity_MembersInjector implements MembersInjector<BookingSchedulerActivity> {
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<PrilatiaApplication> appProvider;

  private final Provider<BookingsRepository> bookingsRepositoryProvider;

  private final Provider<PlansRepository> plansRepositoryProvider;

  private final Provider<TeamRepository> teamRepositoryProvider;

  /**
   * Stores the providers without calling them or checking them for null, so no dependency is
   * created until injectMembers runs.
   */
  public BookingSchedulerActivity_MembersInjector(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<PrilatiaApplication> appProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<PlansRepository> plansRepositoryProvider,
      Provider<TeamRepository> teamRepositoryProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.appProvider = appProvider;
    this.bookingsRepositoryProvider = bookingsRepositoryProvider;
    this.plansRepositoryProvider = plansRepositoryProvider;
    this.teamRepositoryProvider = teamRepositoryProvider;
  }

  /**
   * Static factory with the same parameters, in the same order, as the constructor; it only calls
   * the constructor.
   */
  public static MembersInjector<BookingSchedulerActivity> create(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<PrilatiaApplication> appProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<PlansRepository> plansRepositoryProvider,
      Provider<TeamRepository> teamRepositoryProvider) {
    return new BookingSchedulerActivity_MembersInjector(
        optixDbProvider,
        persistenceUtilProvider,
        venueRepositoryProvider,
        appProvider,
        bookingsRepositoryProvider,
        plansRepositoryProvider,
        teamRepositoryProvider);
  }

  /**
   * Every call asks each provider afresh, so injecting the same activity twice may hand it new
   * objects, depending on how each binding is scoped.
   */
  @Override
  public void injectMembers(BookingSchedulerActivity instance) {
    // The GenericActivity fields are written through that class's static setters before any of
    // this activity's own fields.
    GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    // These direct assignments mean the fields cannot be private to the activity; making one
    // private would stop this class compiling.
    instance.app = appProvider.get();
    instance.bookingsRepository = bookingsRepositoryProvider.get();
    instance.plansRepository = plansRepositoryProvider.get();
    // venueRepositoryProvider is asked a second time for this field, so it holds the same object
    // as the value passed to injectVenueRepository above only if the provider returns one
    // instance.
    instance.venueRepository = venueRepositoryProvider.get();
    instance.teamRepository = teamRepositoryProvider.get();
  }

  /**
   * Each static setter writes exactly one of the activity's own fields from the supplied value,
   * with no provider and no null check, and none of them touches the GenericActivity fields.
   */
  public static void injectApp(
      BookingSchedulerActivity instance, PrilatiaApplication app) {
    instance.app = app;
  }

  public static void injectBookingsRepository(
      BookingSchedulerActivity instance, BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }

  public static void injectPlansRepository(
      BookingSchedulerActivity instance, PlansRepository plansRepository) {
    instance.plansRepository = plansRepository;
  }

  public static void injectVenueRepository(
      BookingSchedulerActivity instance, VenueRepository venueRepository) {
    instance.venueRepository = venueRepository;
  }

  public static void injectTeamRepository(
      BookingSchedulerActivity instance, TeamRepository teamRepository) {
    instance.teamRepository = teamRepository;
  }
}
