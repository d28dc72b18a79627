/*
 * Builds MainActivityViewModel instances from seven providers covering the application, four
 * repositories, the auth manager and an Intent. get() asks every provider for a value on each call
 * and passes them to the constructor in a fixed order, so nothing is cached here and each call
 * returns a new view model. create wraps providers into a factory, and newInstance skips providers
 * entirely for callers that already hold the values.
 */
package prilatia.net.optixapp.activities;

import android.content.Intent;

import dagger.internal.Factory;

import javax.inject.Provider;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.user.AuthManager;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.venue.VenueRepository;

public final class MainActivityViewModel_Factory implements Factory<MainActivityViewModel> {
  private final Provider<PrilatiaApplication> appProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<PaymentRepository> paymentRepositoryProvider;

  private final Provider<PlansRepository> plansRepositoryProvider;

  private final Provider<AuthManager> authManagerProvider;

  /**
   * An Intent must be bound for this provider; MainActivity builds its view model with new and
   * getIntent() instead of going through this factory.
   */
  private final Provider<Intent> intentProvider;

  /**
   * Stores the providers only; none of them is read until get() is called.
   */
  public MainActivityViewModel_Factory(
      Provider<PrilatiaApplication> appProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<PaymentRepository> paymentRepositoryProvider,
      Provider<PlansRepository> plansRepositoryProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<Intent> intentProvider) {
    this.appProvider = appProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.paymentRepositoryProvider = paymentRepositoryProvider;
    this.plansRepositoryProvider = plansRepositoryProvider;
    this.authManagerProvider = authManagerProvider;
    this.intentProvider = intentProvider;
  }

  @Override
  public MainActivityViewModel get() {
    return new MainActivityViewModel(
        appProvider.get(),
        venueRepositoryProvider.get(),
        userRepositoryProvider.get(),
        paymentRepositoryProvider.get(),
        plansRepositoryProvider.get(),
        authManagerProvider.get(),
        intentProvider.get());
  }

  public static MainActivityViewModel_Factory create(
      Provider<PrilatiaApplication> appProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<PaymentRepository> paymentRepositoryProvider,
      Provider<PlansRepository> plansRepositoryProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<Intent> intentProvider) {
    return new MainActivityViewModel_Factory(
        appProvider,
        venueRepositoryProvider,
        userRepositoryProvider,
        paymentRepositoryProvider,
        plansRepositoryProvider,
        authManagerProvider,
        intentProvider);
  }

  /**
   * Returns a new view model on each call, built from values supplied directly, in the same
   * argument order as the constructor.
   */
  public static MainActivityViewModel newInstance(
      PrilatiaApplication app,
      VenueRepository venueRepository,
      UserRepository userRepository,
      PaymentRepository paymentRepository,
      PlansRepository plansRepository,
      AuthManager authManager,
      Intent intent) {
    return new MainActivityViewModel(
        app,
        venueRepository,
        userRepository,
        paymentRepository,
        plansRepository,
        authManager,
        intent);
  }
}
