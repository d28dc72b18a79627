/*
 * Fills a LoginOnboardingActivity's injected fields from six providers that are held for the
 * injector's lifetime. injectMembers first sets the base activity's database, persistence and
 * venue fields through GenericActivity_MembersInjector, and then this activity's four repository
 * fields. Each field gets its own provider get call, so the two venue-repository fields hold one
 * instance only if that provider returns the same object each time.
 */
package prilatia.net.optixapp.login;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

public final class LoginOnboardingActivity_MembersInjector
        implements MembersInjector<LoginOnboardingActivity> {
    private final Provider<OptixDb> optixDbProvider;

    private final Provider<PersistenceUtil> persistenceUtilProvider;

    private final Provider<VenueRepository> venueRepositoryProvider;

    private final Provider<UserRepository> userRepositoryProvider;

    private final Provider<PaymentRepository> paymentRepositoryProvider;

    private final Provider<PlansRepository> plansRepositoryProvider;

    public LoginOnboardingActivity_MembersInjector(
            Provider<OptixDb> optixDbProvider,
            Provider<PersistenceUtil> persistenceUtilProvider,
            Provider<VenueRepository> venueRepositoryProvider,
            Provider<UserRepository> userRepositoryProvider,
            Provider<PaymentRepository> paymentRepositoryProvider,
            Provider<PlansRepository> plansRepositoryProvider) {
        this.optixDbProvider = optixDbProvider;
        this.persistenceUtilProvider = persistenceUtilProvider;
        this.venueRepositoryProvider = venueRepositoryProvider;
        this.userRepositoryProvider = userRepositoryProvider;
        this.paymentRepositoryProvider = paymentRepositoryProvider;
        this.plansRepositoryProvider = plansRepositoryProvider;
    }

    /**
     * Builds an injector with the same six providers, in the same order as the constructor.
     */
    public static MembersInjector<LoginOnboardingActivity> create(
            Provider<OptixDb> optixDbProvider,
            Provider<PersistenceUtil> persistenceUtilProvider,
            Provider<VenueRepository> venueRepositoryProvider,
            Provider<UserRepository> userRepositoryProvider,
            Provider<PaymentRepository> paymentRepositoryProvider,
            Provider<PlansRepository> plansRepositoryProvider) {
        return new LoginOnboardingActivity_MembersInjector(
                optixDbProvider,
                persistenceUtilProvider,
                venueRepositoryProvider,
                userRepositoryProvider,
                paymentRepositoryProvider,
                plansRepositoryProvider);
    }

    @Override
    public void injectMembers(LoginOnboardingActivity instance) {
        // Base-class fields are set before the subclass fields; every value comes from a fresh get
        // call at injection time.
        GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
        GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
        GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
        // Calls get again on the venue provider for the activity's own field, separately from the
        // base field set just above.
        injectVenueRepository(instance, venueRepositoryProvider.get());
        injectUserRepository(instance, userRepositoryProvider.get());
        injectPaymentRepository(instance, paymentRepositoryProvider.get());
        injectPlansRepository(instance, plansRepositoryProvider.get());
    }

    public static void injectVenueRepository(
            LoginOnboardingActivity instance, VenueRepository venueRepository) {
        instance.venueRepository = venueRepository;
    }

    public static void injectUserRepository(
            LoginOnboardingActivity instance, UserRepository userRepository) {
        instance.userRepository = userRepository;
    }

    public static void injectPaymentRepository(
            LoginOnboardingActivity instance, PaymentRepository paymentRepository) {
        instance.paymentRepository = paymentRepository;
    }

    public static void injectPlansRepository(
            LoginOnboardingActivity instance, PlansRepository plansRepository) {
        instance.plansRepository = plansRepository;
    }
}
