/*
 * Fills the dependency fields of PlanPaymentConfirmationActivity from six providers. The static
 * create method is the factory that holds the providers. On each injectMembers call, the three
 * fields of the GenericActivity base are set first through GenericActivity_MembersInjector, and
 * then the four repository fields declared on the activity are set. The static setters write the
 * activity's fields directly, so those fields must stay accessible from this package.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

public final class PlanPaymentConfirmationActivity_MembersInjector
        implements MembersInjector<PlanPaymentConfirmationActivity> {
    /**
     * Each provider is stored once, and get is called on it for every injected instance.
     */
    private final Provider<OptixDb> optixDbProvider;
    private final Provider<PersistenceUtil> persistenceUtilProvider;
    private final Provider<VenueRepository> venueRepositoryProvider;
    private final Provider<UserRepository> userRepositoryProvider;
    private final Provider<PaymentRepository> paymentRepositoryProvider;
    private final Provider<PlansRepository> plansRepositoryProvider;

    public PlanPaymentConfirmationActivity_MembersInjector(Provider<OptixDb> optixDbProvider, Provider<PersistenceUtil> persistenceUtilProvider, Provider<VenueRepository> venueRepositoryProvider, Provider<UserRepository> userRepositoryProvider, Provider<PaymentRepository> paymentRepositoryProvider, Provider<PlansRepository> plansRepositoryProvider) {
        this.optixDbProvider = optixDbProvider;
        this.persistenceUtilProvider = persistenceUtilProvider;
        this.venueRepositoryProvider = venueRepositoryProvider;
        this.userRepositoryProvider = userRepositoryProvider;
        this.paymentRepositoryProvider = paymentRepositoryProvider;
        this.plansRepositoryProvider = plansRepositoryProvider;
    }

    public static MembersInjector<PlanPaymentConfirmationActivity> create(Provider<OptixDb> optixDbProvider, Provider<PersistenceUtil> persistenceUtilProvider, Provider<VenueRepository> venueRepositoryProvider, Provider<UserRepository> userRepositoryProvider, Provider<PaymentRepository> paymentRepositoryProvider, Provider<PlansRepository> plansRepositoryProvider) {
        return new PlanPaymentConfirmationActivity_MembersInjector(optixDbProvider, persistenceUtilProvider, venueRepositoryProvider, userRepositoryProvider, paymentRepositoryProvider, plansRepositoryProvider);
    }

    @Override
    public void injectMembers(PlanPaymentConfirmationActivity instance) {
        // The base-class fields are filled before the subclass fields.
        GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
        GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
        // venueRepositoryProvider is asked twice, once for the base field and once for the
        // activity's own field. Whether both get the same object depends on how that provider is
        // scoped.
        GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
        injectVenueRepository(instance, venueRepositoryProvider.get());
        injectUserRepository(instance, userRepositoryProvider.get());
        injectPaymentRepository(instance, paymentRepositoryProvider.get());
        injectPlansRepository(instance, plansRepositoryProvider.get());
    }

    /**
     * These setters can also be called on their own to place a specific repository into an
     * activity, for example a substitute object.
     */
    public static void injectVenueRepository(PlanPaymentConfirmationActivity instance, VenueRepository venueRepository) {
        instance.venueRepository = venueRepository;
    }

    public static void injectUserRepository(PlanPaymentConfirmationActivity instance, UserRepository userRepository) {
        instance.userRepository = userRepository;
    }

    public static void injectPaymentRepository(PlanPaymentConfirmationActivity instance, PaymentRepository paymentRepository) {
        instance.paymentRepository = paymentRepository;
    }

    public static void injectPlansRepository(PlanPaymentConfirmationActivity instance, PlansRepository plansRepository) {
        instance.plansRepository = plansRepository;
    }
}
