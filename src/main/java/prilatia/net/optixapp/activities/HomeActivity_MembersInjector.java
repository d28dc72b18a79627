/*
 * Fills the injectable fields of a HomeActivity from eleven providers, which it holds from
 * construction onward. injectMembers first calls the setters of the GenericActivity injector, then
 * those of the ActiveBookingActivity injector, then this class's own static setters, so the fields
 * handled at each level are written in that order. Each setter is a single field assignment with
 * no null check, and each call asks its provider again through get(). The static setters can also
 * be called on their own when the values are already at hand.
 */
package prilatia.net.optixapp.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.beacons.BeaconsRepository;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.connect.data.ConnectRepository;
import prilatia.net.optixapp.feed.FeedRepository;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * Holds one provider per dependency; nothing is fetched until injectMembers runs, so building the
 * injector resolves no dependency.
 */
public final class HomeActivity_MembersInjector implements MembersInjector<HomeActivity> {
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<BookingsRepository> bookingsRepositoryProvider;

  private final Provider<PrilatiaApplication> appProvider;

  private final Provider<ConnectRepository> connectRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<PaymentRepository> paymentRepositoryProvider;

  private final Provider<PlansRepository> plansRepositoryProvider;

  private final Provider<FeedRepository> feedRepositoryProvider;

  private final Provider<BeaconsRepository> beaconsRepositoryProvider;

  /**
   * Stores the providers as given without checking them; a null provider fails only later, when
   * injectMembers calls get() on it.
   */
  public HomeActivity_MembersInjector(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<PrilatiaApplication> appProvider,
      Provider<ConnectRepository> connectRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<PaymentRepository> paymentRepositoryProvider,
      Provider<PlansRepository> plansRepositoryProvider,
      Provider<FeedRepository> feedRepositoryProvider,
      Provider<BeaconsRepository> beaconsRepositoryProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.bookingsRepositoryProvider = bookingsRepositoryProvider;
    this.appProvider = appProvider;
    this.connectRepositoryProvider = connectRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.paymentRepositoryProvider = paymentRepositoryProvider;
    this.plansRepositoryProvider = plansRepositoryProvider;
    this.feedRepositoryProvider = feedRepositoryProvider;
    this.beaconsRepositoryProvider = beaconsRepositoryProvider;
  }

  /**
   * Returns a new injector holding the providers in the same order the constructor takes them.
   */
  public static MembersInjector<HomeActivity> create(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<PrilatiaApplication> appProvider,
      Provider<ConnectRepository> connectRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<PaymentRepository> paymentRepositoryProvider,
      Provider<PlansRepository> plansRepositoryProvider,
      Provider<FeedRepository> feedRepositoryProvider,
      Provider<BeaconsRepository> beaconsRepositoryProvider) {
    return new HomeActivity_MembersInjector(
        optixDbProvider,
        persistenceUtilProvider,
        venueRepositoryProvider,
        bookingsRepositoryProvider,
        appProvider,
        connectRepositoryProvider,
        userRepositoryProvider,
        paymentRepositoryProvider,
        plansRepositoryProvider,
        feedRepositoryProvider,
        beaconsRepositoryProvider);
  }

  /**
   * venueRepositoryProvider.get() is called three times, and appProvider and
   * bookingsRepositoryProvider twice each, once per level setter; whether those calls return the
   * same object depends on how the providers are bound.
   */
  @Override
  public void injectMembers(HomeActivity instance) {
    prilatia.net.optixapp.activities.GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    prilatia.net.optixapp.activities.GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    prilatia.net.optixapp.activities.GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    // Setters from the ActiveBookingActivity injector come next, after the GenericActivity ones
    // and before HomeActivity's own.
    prilatia.net.optixapp.bookings.active.ActiveBookingActivity_MembersInjector.injectBookingsRepository(instance, bookingsRepositoryProvider.get());
    prilatia.net.optixapp.bookings.active.ActiveBookingActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    prilatia.net.optixapp.bookings.active.ActiveBookingActivity_MembersInjector.injectApp(instance, appProvider.get());
    // HomeActivity's own fields are set last, so by the end each of the eleven providers has been
    // read at least once.
    injectConnectRepository(instance, connectRepositoryProvider.get());
    injectApp(instance, appProvider.get());
    injectUserRepository(instance, userRepositoryProvider.get());
    injectBookingsRepository(instance, bookingsRepositoryProvider.get());
    injectVenueRepository(instance, venueRepositoryProvider.get());
    injectPaymentRepository(instance, paymentRepositoryProvider.get());
    injectPlansRepository(instance, plansRepositoryProvider.get());
    injectFeedRepository(instance, feedRepositoryProvider.get());
    injectBeaconsRepository(instance, beaconsRepositoryProvider.get());
  }

  /**
   * Writes straight to the field, so the field cannot be private in HomeActivity; passing null
   * simply stores null.
   */
  public static void injectConnectRepository(HomeActivity instance,
      ConnectRepository connectRepository) {
    instance.connectRepository = connectRepository;
  }

  public static void injectApp(HomeActivity instance, PrilatiaApplication app) {
    instance.app = app;
  }

  public static void injectUserRepository(HomeActivity instance, UserRepository userRepository) {
    instance.userRepository = userRepository;
  }

  public static void injectBookingsRepository(HomeActivity instance,
      BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }

  /**
   * Writes the venueRepository field as seen from HomeActivity, separately from the
   * GenericActivity and ActiveBookingActivity setters called earlier in injectMembers.
   */
  public static void injectVenueRepository(HomeActivity instance, VenueRepository venueRepository) {
    instance.venueRepository = venueRepository;
  }

  public static void injectPaymentRepository(HomeActivity instance,
      PaymentRepository paymentRepository) {
    instance.paymentRepository = paymentRepository;
  }

  public static void injectPlansRepository(HomeActivity instance,
      PlansRepository plansRepository) {
    instance.plansRepository = plansRepository;
  }

  public static void injectFeedRepository(HomeActivity instance,
      FeedRepository feedRepository) {
    instance.feedRepository = feedRepository;
  }

  /**
   * This is the last setter injectMembers calls; like the others, it overwrites any earlier value.
   */
  public static void injectBeaconsRepository(HomeActivity instance,
      BeaconsRepository beaconsRepository) {
    instance.beaconsRepository = beaconsRepository;
  }
}
