/*
 * Supplies a PlanSelectionActivity with its dependencies from five providers. The providers are
 * stored at construction, and injectMembers later calls each one once per activity. It writes the
 * GenericActivity fields through that class's injector before the two fields declared here. The
 * two static methods each set a single field from an existing value.
 */
package prilatia.net.optixapp.activities.bookings;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.teams.TeamRepository;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * Sets a PlanSelectionActivity's fields: the three inherited from GenericActivity, plus
 * teamRepository and bookingsRepository. No PrilatiaApplication provider is held.
 */
public final class PlanSelectionActivity_MembersInjector implements MembersInjector<PlanSelectionActivity> {
  /**
   * Final fields set once by the constructor; the injector keeps no other state between calls.
   */
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<TeamRepository> teamRepositoryProvider;

  private final Provider<BookingsRepository> bookingsRepositoryProvider;

  /**
   * No provider is called here, so building the injector creates none of the dependencies.
   */
  public PlanSelectionActivity_MembersInjector(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<TeamRepository> teamRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.teamRepositoryProvider = teamRepositoryProvider;
    this.bookingsRepositoryProvider = bookingsRepositoryProvider;
  }

  /**
   * Static factory equivalent to the constructor, with the same parameter order.
   */
  public static MembersInjector<PlanSelectionActivity> create(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<TeamRepository> teamRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider) {
    return new PlanSelectionActivity_MembersInjector(
        optixDbProvider,
        persistenceUtilProvider,
        venueRepositoryProvider,
        teamRepositoryProvider,
        bookingsRepositoryProvider);
  }

  /**
   * Each call invokes get() on every provider, so injecting twice may replace fields with new
   * objects unless a binding is scoped.
   */
  @Override
  public void injectMembers(PlanSelectionActivity instance) {
    GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    // A null instance cannot get past this first direct assignment, which throws
    // NullPointerException if no earlier call has already thrown.
    instance.teamRepository = teamRepositoryProvider.get();
    instance.bookingsRepository = bookingsRepositoryProvider.get();
  }

  /**
   * Writes only teamRepository, with no provider and no null check.
   */
  public static void injectTeamRepository(
      PlanSelectionActivity instance, TeamRepository teamRepository) {
    instance.teamRepository = teamRepository;
  }

  /**
   * Writes only bookingsRepository; the other fields keep their current values.
   */
  public static void injectBookingsRepository(
      PlanSelectionActivity instance, BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }
}
