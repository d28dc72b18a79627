/*
 * Fills the injectable fields of a MainActivity from seven providers. injectMembers first runs
 * three setters of the GenericActivity injector, for the database, persistence and venue values,
 * then this class's own five static setters, so venueRepositoryProvider is read twice, once for
 * each level. Each setter is one field assignment with no null check, and whether the two venue
 * reads return the same object depends on the provider's binding. The static setters can be used
 * on their own when the values are already at hand.
 */
package prilatia.net.optixapp.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.user.AuthManager;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<PaymentRepository> paymentRepositoryProvider;

  private final Provider<PlansRepository> plansRepositoryProvider;

  private final Provider<AuthManager> authManagerProvider;

  /**
   * Keeps the providers without reading them; a null provider fails only when injectMembers calls
   * get() on it.
   */
  public MainActivity_MembersInjector(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<PaymentRepository> paymentRepositoryProvider,
      Provider<PlansRepository> plansRepositoryProvider,
      Provider<AuthManager> authManagerProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.paymentRepositoryProvider = paymentRepositoryProvider;
    this.plansRepositoryProvider = plansRepositoryProvider;
    this.authManagerProvider = authManagerProvider;
  }

  /**
   * Returns a new injector holding the providers in constructor order.
   */
  public static MembersInjector<MainActivity> create(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<PaymentRepository> paymentRepositoryProvider,
      Provider<PlansRepository> plansRepositoryProvider,
      Provider<AuthManager> authManagerProvider) {
    return new MainActivity_MembersInjector(
        optixDbProvider,
        persistenceUtilProvider,
        venueRepositoryProvider,
        userRepositoryProvider,
        paymentRepositoryProvider,
        plansRepositoryProvider,
        authManagerProvider);
  }

  /**
   * The GenericActivity setters run first, then MainActivity's own; venueRepositoryProvider is
   * asked once for each.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    prilatia.net.optixapp.activities.GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    prilatia.net.optixapp.activities.GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    prilatia.net.optixapp.activities.GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    // Fills the venueRepository field declared in MainActivity itself, which the activity passes
    // to its view model.
    injectVenueRepository(instance, venueRepositoryProvider.get());
    injectUserRepository(instance, userRepositoryProvider.get());
    injectPaymentRepository(instance, paymentRepositoryProvider.get());
    injectPlansRepository(instance, plansRepositoryProvider.get());
    // authManager is set only at this level; MainActivity uses it in showOrganizationSelection and
    // when building its view model.
    injectAuthManager(instance, authManagerProvider.get());
  }

  public static void injectVenueRepository(MainActivity instance,
      VenueRepository venueRepository) {
    // Direct assignment, so the MainActivity field must stay visible to this package; null is
    // stored as given.
    instance.venueRepository = venueRepository;
  }

  public static void injectUserRepository(MainActivity instance, UserRepository userRepository) {
    instance.userRepository = userRepository;
  }

  public static void injectPaymentRepository(MainActivity instance,
      PaymentRepository paymentRepository) {
    instance.paymentRepository = paymentRepository;
  }

  public static void injectPlansRepository(MainActivity instance,
      PlansRepository plansRepository) {
    instance.plansRepository = plansRepository;
  }

  /**
   * This is the last setter, and injectMembers calls it after the four repository setters.
   */
  public static void injectAuthManager(MainActivity instance, AuthManager authManager) {
    instance.authManager = authManager;
  }
}
