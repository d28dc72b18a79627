/*
 * Builds the app's object graph from one AppModule and fills the dependency fields of activities,
 * fragments, a delegate and services. The constructor wraps each module method in a Provider. Most
 * are memoized with single, so one instance per component is shared, while app, optixDb and
 * timeSource call the module on every read. Nothing is created until a Provider is first read, and
 * that read pulls its dependencies' Providers, so the first injection builds the chain it needs.
 * Activities extending GenericActivity first go through base, then get their own fields through a
 * MembersInjector or by direct assignment.
 */
package prilatia.net.optixapp.injector;

import com.apollographql.apollo.ApolloClient;
import com.google.gson.Gson;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.HomeActivity_MembersInjector;
import prilatia.net.optixapp.activities.MainActivity;
import prilatia.net.optixapp.activities.MainActivity_MembersInjector;
import prilatia.net.optixapp.activities.bookings.BookingEditActivity;
import prilatia.net.optixapp.activities.bookings.BookingEditActivity_MembersInjector;
import prilatia.net.optixapp.activities.bookings.BookingSchedulerActivity;
import prilatia.net.optixapp.activities.bookings.BookingSchedulerActivity_MembersInjector;
import prilatia.net.optixapp.activities.bookings.RoomDetailsActivity;
import prilatia.net.optixapp.activities.bookings.RoomDetailsActivity_MembersInjector;
import prilatia.net.optixapp.activities.bookings.RoomListingActivity;
import prilatia.net.optixapp.activities.bookings.MyBookingsActivity;
import prilatia.net.optixapp.activities.bookings.MyBookingsActivity_MembersInjector;
import prilatia.net.optixapp.activities.bookings.PlanSelectionActivity;
import prilatia.net.optixapp.activities.bookings.PlanSelectionActivity_MembersInjector;
import prilatia.net.optixapp.activities.bookings.RecurrenceCustomActivity;
import prilatia.net.optixapp.activities.bookings.RecurrenceCustomActivity_MembersInjector;
import prilatia.net.optixapp.activities.bookings.RecurrenceSelectionActivity;
import prilatia.net.optixapp.activities.bookings.RecurrenceSelectionActivity_MembersInjector;
import prilatia.net.optixapp.activities.bookings.RoomBookingDetailActivity;
import prilatia.net.optixapp.activities.bookings.RoomBookingDetailActivity_MembersInjector;
import prilatia.net.optixapp.activities.bookings.comfirmation.RoomBookingConfirmationActivity;
import prilatia.net.optixapp.activities.bookings.comfirmation.RoomBookingConfirmationActivity_MembersInjector;
import prilatia.net.optixapp.activities.bookings.comfirmation.SearchInviteesActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceListFragment;
import prilatia.net.optixapp.activities.more.SettingsActivity;
import prilatia.net.optixapp.activities.more.WelcomeLandingActivity;
import prilatia.net.optixapp.activities.plans.PlanActivity;
import prilatia.net.optixapp.beacons.BeaconsRepository;
import prilatia.net.optixapp.beacons.monitoring.BeaconsMonitoringAlarm;
import prilatia.net.optixapp.beacons.monitoring.MeasurementsStorage;
import prilatia.net.optixapp.beacons.service.BeaconsMonitoringService;
import prilatia.net.optixapp.beacons.service.BeaconsRangingService;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.bookings.active.ActiveBookingActivity;
import prilatia.net.optixapp.bookings.active.ActiveBookingActivity_MembersInjector;
import prilatia.net.optixapp.bookings.desk.MultiDeskSelectionActivity;
import prilatia.net.optixapp.bookings.desk.SingleDeskBookingConfirmationActivity;
import prilatia.net.optixapp.bookings.resource.ResourceListingFragment;
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache;
import prilatia.net.optixapp.canvas.ui.CanvasTabFragment;
import prilatia.net.optixapp.canvas.ui.CanvasWebViewActivity;
import prilatia.net.optixapp.connect.UserProfileViewActivity;
import prilatia.net.optixapp.connect.data.ConnectRepository;
import prilatia.net.optixapp.feed.FeedRepository;
import prilatia.net.optixapp.feed.ui.CreatePostActivity;
import prilatia.net.optixapp.homepage.ui.HomepageFragment;
import prilatia.net.optixapp.login.LoginEmailActivity;
import prilatia.net.optixapp.feed.ui.LocationSelectionActivity;
import prilatia.net.optixapp.login.LoginOnboardingActivity;
import prilatia.net.optixapp.login.LoginOnboardingActivity_MembersInjector;
import prilatia.net.optixapp.login.LoginPasswordActivity;
import prilatia.net.optixapp.login.OAuthLoginWebviewActivity;
import prilatia.net.optixapp.login.RequestAccessActivity;
import prilatia.net.optixapp.login.SearchCityActivity;
import prilatia.net.optixapp.login.SearchVenueActivity;
import prilatia.net.optixapp.login.VenueListActivity;
import prilatia.net.optixapp.menu.MenuFragment;
import prilatia.net.optixapp.notifications.NotificationBookingExtendService;
import prilatia.net.optixapp.notifications.NotificationCheckInService;
import prilatia.net.optixapp.notifications.NotificationHandlerService;
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity;
import prilatia.net.optixapp.onboarding.OnboardingNotificationActivity;
import prilatia.net.optixapp.onboarding.OnboardingSectionsOverviewActivity;
import prilatia.net.optixapp.onboarding.OnboardingWelcomeActivity;
import prilatia.net.optixapp.onboarding.onBoardingPayment.PlanPaymentConfirmationActivity;
import prilatia.net.optixapp.onboarding.onBoardingPayment.PlanPaymentConfirmationActivity_MembersInjector;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity;
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity_MembersInjector;
import prilatia.net.optixapp.persistence.DiskCache;
import prilatia.net.optixapp.persistence.MemoryCache;
import prilatia.net.optixapp.plans.PlanSaleSelectionActivity;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.products.ProductsRepository;
import prilatia.net.optixapp.products.ui.ProductsHomeActivity;
import prilatia.net.optixapp.products.ui.ProductsMyPurchasesActivity;
import prilatia.net.optixapp.products.ui.ProductsPurchaseDetailActivity;
import prilatia.net.optixapp.services.AgreeToCustomTermsService;
import prilatia.net.optixapp.services.EmailDeepLinkService;
import prilatia.net.optixapp.services.InvoiceService;
import prilatia.net.optixapp.services.MemberStatusCheckService;
import prilatia.net.optixapp.services.PlansService;
import prilatia.net.optixapp.services.UnverifiedPaymentService;
import prilatia.net.optixapp.teams.TeamRepository;
import prilatia.net.optixapp.teams.ui.FlexSearchActivity;
import prilatia.net.optixapp.teams.ui.TeamAddUserActivity;
import prilatia.net.optixapp.teams.ui.TeamDirectoryActivity;
import prilatia.net.optixapp.teams.ui.TeamOverviewActivity;
import prilatia.net.optixapp.teams.ui.TeamOverviewDetailActivity;
import prilatia.net.optixapp.teams.ui.TeamProfileActivity;
import prilatia.net.optixapp.teams.ui.TeamProfileFormActivity;
import prilatia.net.optixapp.user.AuthManager;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.user.survey.NPSActivityDelegate;
import prilatia.net.optixapp.user.survey.NPSActivityDelegate_MembersInjector;
import prilatia.net.optixapp.user.ui.MyPrivateDetailActivity;
import prilatia.net.optixapp.user.ui.MyProfileActivity;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.utilities.TimeSource;
import prilatia.net.optixapp.venue.VenueManager;
import prilatia.net.optixapp.venue.VenueRepository;
import prilatia.net.optixapp.venue.WorkspacesFilterSyncService;
import prilatia.net.optixapp.venue.WorkspacesSyncService;
import prilatia.net.optixapp.venue.venueLocation.VenueLocationSelectionActivity;
import prilatia.net.optixapp.activities.plans.PlanDetailActivity;
import prilatia.net.optixapp.payments.ui.PaymentMethodsActivity;
import prilatia.net.optixapp.payments.ui.ConfirmPaymentActivity;
import prilatia.net.optixapp.payments.ui.SpreedlyWebViewActivity;
import prilatia.net.optixapp.products.ui.ProductsCollectionActivity;
import prilatia.net.optixapp.products.ui.ProductBuyActivity;
import retrofit2.Retrofit;

/**
 * Hand-written in the form Dagger generates: scoped bindings are held once (DoubleCheck), and
 * each inject method fills the fields of its class and of the classes it extends.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Each field is the Provider for one binding; memoized ones keep the first object built.
   */
  private Provider<PrilatiaApplication> app;
  private Provider<Gson> gson;
  private Provider<AuthManager> authManager;
  private Provider<VenueManager> venueManager;
  private Provider<Retrofit> retrofit;
  private Provider<ApolloClient> apollo;
  private Provider<MemoryCache> memoryCache;
  private Provider<DiskCache> diskCache;
  private Provider<CanvasMemoryCache> canvasMemoryCache;
  private Provider<PersistenceUtil> persistenceUtil;
  private Provider<OptixDb> optixDb;
  private Provider<TimeSource> timeSource;
  private Provider<MeasurementsStorage> measurementsStorage;
  private Provider<VenueRepository> venueRepository;
  private Provider<UserRepository> userRepository;
  private Provider<PaymentRepository> paymentRepository;
  private Provider<PlansRepository> plansRepository;
  private Provider<BookingsRepository> bookingsRepository;
  private Provider<TeamRepository> teamRepository;
  private Provider<ProductsRepository> productsRepository;
  private Provider<ConnectRepository> connectRepository;
  private Provider<BeaconsRepository> beaconsRepository;
  private Provider<FeedRepository> feedRepository;

  /**
   * The lambdas read these fields only when get() runs, after the constructor has finished, so the
   * assignments below need not follow dependency order.
   */
  private DaggerAppComponent(AppModule module) {
    // Not memoized: each read calls provideApplication, which returns the same application object
    // anyway.
    app = module::provideApplication;
    // Held once, so Retrofit and any other reader of Gson share one configured instance.
    gson = single(module::provideGson);
    // One AuthManager for the Apollo interceptor and every repository given it, so all of them
    // read the same token source.
    authManager = single(module::provideAuthManager);
    venueManager = single(module::provideVenueManager);
    // The first read also builds Gson through its own provider.
    retrofit = single(() -> module.provideRetrofit(gson.get()));
    apollo = single(() -> module.provideApolloClient(authManager.get()));
    // One MemoryCache, shared by the canvas cache and the venue, bookings, team and connect
    // repositories.
    memoryCache = single(module::provideMemoryCache);
    diskCache = single(module::provideDiskCache);
    canvasMemoryCache = single(() -> module.provideCanvasMemoryCache(memoryCache.get()));
    persistenceUtil = single(module::providePersistenceUtil);
    // Unscoped: each get() builds a new OptixDb, so each base call and ConnectRepository receive
    // separate instances.
    optixDb = module::provideOptixDb;
    // Unscoped: every read builds a new TimeSource.
    timeSource = module::provideTimeSource;
    // Memoized here although the module gives it no scope, so both beacon services write to one
    // storage; it keeps the TimeSource built on this first call.
    measurementsStorage = single(() -> module.provideMeasurementsStorage(timeSource.get()));
    // The first read builds, in argument order, any dependency not yet made: VenueManager,
    // AuthManager, Retrofit with Gson, ApolloClient, MemoryCache, DiskCache, then
    // CanvasMemoryCache, which reuses the MemoryCache already held by then.
    venueRepository = single(() -> module.provideVenueRepository(venueManager.get(), authManager.get(), retrofit.get(),
        apollo.get(), memoryCache.get(), diskCache.get(), canvasMemoryCache.get()));
    userRepository = single(() -> module.provideUserRepository(retrofit.get(), persistenceUtil.get(), authManager.get(),
        venueManager.get(), apollo.get()));
    paymentRepository = single(() -> module.providePaymentRepository(retrofit.get(), authManager.get(), venueManager.get(), apollo.get()));
    plansRepository = single(() -> module.providePlansRepository(retrofit.get(), authManager.get(), venueManager.get()));
    bookingsRepository = single(() -> module.provideBookingsRepository(retrofit.get(), memoryCache.get(), authManager.get(),
        venueManager.get(), apollo.get()));
    teamRepository = single(() -> module.provideTeamRepository(retrofit.get(), authManager.get(), venueManager.get(), memoryCache.get()));
    productsRepository = single(() -> module.provideProductsRepository(retrofit.get(), venueManager.get(), apollo.get()));
    // Reads optixDb here, so this singleton gets the OptixDb built at this moment, not one an
    // activity receives.
    connectRepository = single(() -> module.provideConnectRepository(retrofit.get(), authManager.get(), venueManager.get(),
        memoryCache.get(), optixDb.get()));
    beaconsRepository = single(() -> module.provideBeaconsRepository(retrofit.get(), authManager.get(), venueManager.get()));
    feedRepository = single(() -> module.provideFeedRepository(retrofit.get(), authManager.get(), venueManager.get()));
  }

  /**
   * Callers go builder(), then appModule(module), then build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * DoubleCheck.provider calls the wrapped provider on the first get() under a lock and returns
   * that same object on every later call, from any thread.
   */
  private static <T> Provider<T> single(Provider<T> provider) {
    return DoubleCheck.provider(provider);
  }

  /**
   * The fields every GenericActivity has.
   */
  private <T extends GenericActivity> T base(T activity) {
    GenericActivity_MembersInjector.injectOptixDb(activity, optixDb.get());
    GenericActivity_MembersInjector.injectPersistenceUtil(activity, persistenceUtil.get());
    GenericActivity_MembersInjector.injectVenueRepository(activity, venueRepository.get());
    // Returns the same activity typed as its own class, so callers can chain field assignments
    // onto base(a).
    return activity;
  }

  /**
   * Exposed for code that pulls objects from the component; these are the same instances handed to
   * injected classes.
   */
  @Override public PrilatiaApplication app() { return app.get(); }
  @Override public PersistenceUtil persistenceUtil() { return persistenceUtil.get(); }
  @Override public VenueRepository venueRepository() { return venueRepository.get(); }
  @Override public ConnectRepository connectRepository() { return connectRepository.get(); }
  @Override public Retrofit retrofit() { return retrofit.get(); }
  @Override public AuthManager authManager() { return authManager.get(); }
  @Override public UserRepository userRepository() { return userRepository.get(); }
  @Override public TeamRepository teamRepository() { return teamRepository.get(); }
  @Override public BookingsRepository bookingsRepository() { return bookingsRepository.get(); }

  /**
   * A plain GenericActivity gets only the base fields.
   */
  @Override public void inject(GenericActivity a) { base(a); }
  /**
   * MembersInjector.create takes the Providers themselves, by position: the three GenericActivity
   * ones first, then this class's own in that injector's parameter order.
   */
  @Override public void inject(MainActivity a) { MainActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, userRepository, paymentRepository, plansRepository, authManager).injectMembers(a); }
  /**
   * The same providers as MainActivity's, without AuthManager; PlanPaymentConfirmationActivity
   * below takes the same set.
   */
  @Override public void inject(LoginOnboardingActivity a) { LoginOnboardingActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, userRepository, paymentRepository, plansRepository).injectMembers(a); }
  @Override public void inject(PlanPaymentConfirmationActivity a) { PlanPaymentConfirmationActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, userRepository, paymentRepository, plansRepository).injectMembers(a); }
  @Override public void inject(BookingSchedulerActivity a) { BookingSchedulerActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, app, bookingsRepository, plansRepository, teamRepository).injectMembers(a); }
  @Override public void inject(MyBookingsActivity a) { MyBookingsActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, app, bookingsRepository, userRepository).injectMembers(a); }
  @Override public void inject(PlanSelectionActivity a) { PlanSelectionActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, teamRepository, bookingsRepository).injectMembers(a); }
  /**
   * timeSource goes in as a Provider, so the activity gets a TimeSource built when its injector
   * reads it.
   */
  @Override public void inject(RoomBookingDetailActivity a) { RoomBookingDetailActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, app, bookingsRepository, timeSource).injectMembers(a); }
  @Override public void inject(RecurrenceCustomActivity a) { RecurrenceCustomActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, bookingsRepository).injectMembers(a); }
  @Override public void inject(RecurrenceSelectionActivity a) { RecurrenceSelectionActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, bookingsRepository).injectMembers(a); }
  /**
   * Base fields first, then its own through static injector methods that take instances rather
   * than providers.
   */
  @Override public void inject(BookingEditActivity a) { base(a); BookingEditActivity_MembersInjector.injectBookingsRepository(a, bookingsRepository.get()); BookingEditActivity_MembersInjector.injectVenueRepository(a, venueRepository.get()); BookingEditActivity_MembersInjector.injectApp(a, app.get()); BookingEditActivity_MembersInjector.injectTimeSource(a, timeSource.get()); }
  @Override public void inject(RoomBookingConfirmationActivity a) { base(a); RoomBookingConfirmationActivity_MembersInjector.injectBookingsRepository(a, bookingsRepository.get()); RoomBookingConfirmationActivity_MembersInjector.injectVenueRepository(a, venueRepository.get()); }
  /**
   * base returns the activity typed as SearchInviteesActivity, so its own fields are assigned
   * directly on the result.
   */
  @Override public void inject(SearchInviteesActivity a) { base(a).app = app.get(); a.teamRepository = teamRepository.get(); a.userRepository = userRepository.get(); }
  /**
   * RoomListingActivity and MainPaymentMethodsActivity reuse this method through a cast.
   */
  @Override public void inject(ActiveBookingActivity a) { base(a); ActiveBookingActivity_MembersInjector.injectApp(a, app.get()); ActiveBookingActivity_MembersInjector.injectBookingsRepository(a, bookingsRepository.get()); ActiveBookingActivity_MembersInjector.injectVenueRepository(a, venueRepository.get()); }
  /**
   * The cast selects the ActiveBookingActivity overload, which fills the base fields plus app and
   * the bookings and venue repositories. Without the cast this call would pick itself again and
   * recurse until the stack overflows. bookingsRepo then gets the same bookings singleton.
   */
  @Override public void inject(RoomListingActivity a) { inject((ActiveBookingActivity) a); a.bookingsRepo = bookingsRepository.get(); }
  @Override public void inject(RoomDetailsActivity a) { RoomDetailsActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, userRepository, bookingsRepository, app).injectMembers(a); }
  @Override public void inject(SingleDeskBookingConfirmationActivity a) { base(a).app = app.get(); a.plansRepository = plansRepository.get(); a.bookingsRepository = bookingsRepository.get(); a.teamRepository = teamRepository.get(); }
  @Override public void inject(MultiDeskSelectionActivity a) { base(a).bookingsRepository = bookingsRepository.get(); a.userRepository = userRepository.get(); }
  /**
   * The same cast pattern: the ActiveBookingActivity fields first, then the payment and team
   * repositories.
   */
  @Override public void inject(MainPaymentMethodsActivity a) { inject((ActiveBookingActivity) a); MainPaymentMethodsActivity_MembersInjector.injectPaymentRepository(a, paymentRepository.get()); MainPaymentMethodsActivity_MembersInjector.injectTeamRepository(a, teamRepository.get()); }
  @Override public void inject(PlanSaleSelectionActivity a) { base(a).userRepository = userRepository.get(); a.paymentRepository = paymentRepository.get(); a.venueRepository = venueRepository.get(); a.plansRepository = plansRepository.get(); }
  @Override public void inject(MyPrivateDetailActivity a) { base(a).userRepository = userRepository.get(); a.venueRepository = venueRepository.get(); }
  @Override public void inject(MyProfileActivity a) { base(a).userRepository = userRepository.get(); a.venueRepository = venueRepository.get(); }
  @Override public void inject(UserProfileViewActivity a) { base(a).userRepository = userRepository.get(); a.venueRepository = venueRepository.get(); }
  @Override public void inject(PlanActivity a) { base(a).plansRepository = plansRepository.get(); a.userRepository = userRepository.get(); a.venueRepository = venueRepository.get(); a.teamRepository = teamRepository.get(); }
  @Override public void inject(InvoiceDetailActivity a) { base(a).paymentRepository = paymentRepository.get(); a.venueRepository = venueRepository.get(); }
  @Override public void inject(WelcomeLandingActivity a) { base(a).venueRepository = venueRepository.get(); }
  @Override public void inject(VenueListActivity a) { base(a).authManager = authManager.get(); a.venueRepository = venueRepository.get(); a.plansRepository = plansRepository.get(); a.paymentRepository = paymentRepository.get(); a.userRepository = userRepository.get(); a.app = app.get(); }
  @Override public void inject(SearchCityActivity a) { base(a).app = app.get(); }
  @Override public void inject(OAuthLoginWebviewActivity a) { base(a).venueRepo = venueRepository.get(); }
  @Override public void inject(RequestAccessActivity a) { base(a).userRepository = userRepository.get(); a.venueRepository = venueRepository.get(); }
  @Override public void inject(LoginEmailActivity a) { base(a).app = app.get(); a.venueRepository = venueRepository.get(); a.userRepository = userRepository.get(); a.paymentRepository = paymentRepository.get(); a.plansRepository = plansRepository.get(); a.authManager = authManager.get(); }
  @Override public void inject(LoginPasswordActivity a) { base(a).app = app.get(); a.venueRepository = venueRepository.get(); a.userRepository = userRepository.get(); a.paymentRepository = paymentRepository.get(); a.plansRepository = plansRepository.get(); }
  @Override public void inject(SearchVenueActivity a) { base(a).app = app.get(); a.venueRepository = venueRepository.get(); a.userRepository = userRepository.get(); a.paymentRepository = paymentRepository.get(); a.plansRepository = plansRepository.get(); a.authManager = authManager.get(); }
  /**
   * The same CanvasMemoryCache instance that CanvasTabFragment, HomepageFragment and
   * VenueRepository receive.
   */
  @Override public void inject(CanvasWebViewActivity a) { base(a).canvasMemoryCache = canvasMemoryCache.get(); a.venueRepository = venueRepository.get(); }
  @Override public void inject(ProductsPurchaseDetailActivity a) { base(a).app = app.get(); }
  @Override public void inject(ProductsHomeActivity a) { base(a).productsRepository = productsRepository.get(); a.venueRepository = venueRepository.get(); a.app = app.get(); }
  @Override public void inject(PlanDetailActivity a) { base(a).plansRepository = plansRepository.get(); a.userRepository = userRepository.get(); }
  @Override public void inject(PaymentMethodsActivity a) { base(a).paymentRepository = paymentRepository.get(); }
  @Override public void inject(ConfirmPaymentActivity a) { base(a).paymentRepository = paymentRepository.get(); }
  @Override public void inject(SpreedlyWebViewActivity a) { base(a).paymentRepository = paymentRepository.get(); }
  @Override public void inject(ProductsCollectionActivity a) { base(a).productsRepository = productsRepository.get(); }
  @Override public void inject(ProductBuyActivity a) { base(a).productsRepository = productsRepository.get(); a.userRepository = userRepository.get(); }
  @Override public void inject(ProductsMyPurchasesActivity a) { base(a).app = app.get(); a.venueRepository = venueRepository.get(); a.productsRepository = productsRepository.get(); }
  @Override public void inject(CreatePostActivity a) { base(a).feedRepository = feedRepository.get(); a.userRepository = userRepository.get(); a.venueRepository = venueRepository.get(); }
  @Override public void inject(OnboardingWelcomeActivity a) { base(a).userRepository = userRepository.get(); }
  @Override public void inject(OnboardingSectionsOverviewActivity a) { base(a).plansRepository = plansRepository.get(); a.venueRepository = venueRepository.get(); a.paymentRepository = paymentRepository.get(); a.userRepository = userRepository.get(); }
  @Override public void inject(OnboardingContainerActivity a) { base(a).paymentRepository = paymentRepository.get(); a.plansRepository = plansRepository.get(); a.userRepository = userRepository.get(); a.venueRepository = venueRepository.get(); }
  @Override public void inject(OnboardingNotificationActivity a) { base(a).userRepository = userRepository.get(); }
  /**
   * Fragments get no base call; each field is assigned directly.
   */
  @Override public void inject(InvoiceListFragment f) { f.app = app.get(); f.userRepository = userRepository.get(); f.venueRepository = venueRepository.get(); f.paymentRepository = paymentRepository.get(); }
  @Override public void inject(CanvasTabFragment f) { f.authManager = authManager.get(); f.userRepo = userRepository.get(); f.venueRepo = venueRepository.get(); f.bookingRepo = bookingsRepository.get(); f.canvasMemoryCache = canvasMemoryCache.get(); }
  @Override public void inject(MenuFragment f) { f.userRepository = userRepository.get(); f.bookingRepository = bookingsRepository.get(); f.venueRepository = venueRepository.get(); f.beaconsRepository = beaconsRepository.get(); f.connectRepository = connectRepository.get(); f.paymentRepository = paymentRepository.get(); f.plansRepository = plansRepository.get(); }
  /**
   * Eleven providers in the order HomeActivity_MembersInjector.create declares them: the three
   * base ones, then bookings, app, connect, user, payment, plans, feed and beacons.
   */
  @Override public void inject(HomeActivity a) { HomeActivity_MembersInjector.create(optixDb, persistenceUtil, venueRepository, bookingsRepository, app, connectRepository, userRepository, paymentRepository, plansRepository, feedRepository, beaconsRepository).injectMembers(a); }
  /**
   * Receives the venue, user and bookings repositories that the HomepageViewModel constructor
   * takes, plus AuthManager and the canvas cache.
   */
  @Override public void inject(HomepageFragment f) { f.venueRepository = venueRepository.get(); f.userRepository = userRepository.get(); f.bookingsRepository = bookingsRepository.get(); f.authManager = authManager.get(); f.canvasMemoryCache = canvasMemoryCache.get(); }
  @Override public void inject(SettingsActivity a) { base(a).userRepository = userRepository.get(); }
  @Override public void inject(ResourceListingFragment f) { f.app = app.get(); f.bookingsRepository = bookingsRepository.get(); f.userRepository = userRepository.get(); f.venueRepository = venueRepository.get(); }
  /**
   * Only the user repository is set, through the delegate's static injector method.
   */
  @Override public void inject(NPSActivityDelegate d) { NPSActivityDelegate_MembersInjector.injectUserRepository(d, userRepository.get()); }
  /**
   * Receivers and services get no base call; only the fields named here are set.
   */
  @Override public void inject(BeaconsMonitoringAlarm r) { r.authManager = authManager.get(); }
  /**
   * Both beacon services receive the one memoized MeasurementsStorage.
   */
  @Override public void inject(BeaconsMonitoringService s) { s.storage = measurementsStorage.get(); }
  @Override public void inject(BeaconsRangingService s) { s.storage = measurementsStorage.get(); s.beaconsRepository = beaconsRepository.get(); }
  @Override public void inject(VenueLocationSelectionActivity a) { base(a).userRepository = userRepository.get(); a.authManager = authManager.get(); }
  /**
   * Each get() here returns the singleton already held, or builds it and its dependencies on first
   * use.
   */
  @Override public void inject(MemberStatusCheckService s) { s.userRepository = userRepository.get(); }
  @Override public void inject(EmailDeepLinkService s) { s.venueRepository = venueRepository.get(); }
  @Override public void inject(UnverifiedPaymentService s) { s.paymentRepository = paymentRepository.get(); s.teamRepository = teamRepository.get(); }
  @Override public void inject(AgreeToCustomTermsService s) { s.userRepository = userRepository.get(); s.venueRepository = venueRepository.get(); }
  @Override public void inject(PlansService s) { s.planRepository = plansRepository.get(); }
  @Override public void inject(InvoiceService s) { s.paymentRepository = paymentRepository.get(); }
  @Override public void inject(NotificationCheckInService s) { s.userRepository = userRepository.get(); s.venueRepository = venueRepository.get(); }
  @Override public void inject(NotificationBookingExtendService s) { s.bookingRepository = bookingsRepository.get(); s.venueRepository = venueRepository.get(); }
  @Override public void inject(NotificationHandlerService s) { s.venueRepository = venueRepository.get(); }
  @Override public void inject(WorkspacesSyncService s) { s.venueRepository = venueRepository.get(); s.userRepository = userRepository.get(); }
  @Override public void inject(WorkspacesFilterSyncService s) { s.venueRepository = venueRepository.get(); s.userRepository = userRepository.get(); }
  @Override public void inject(TeamOverviewActivity a) { base(a).teamRepository = teamRepository.get(); }
  @Override public void inject(TeamOverviewDetailActivity a) { base(a).teamRepository = teamRepository.get(); }
  @Override public void inject(TeamProfileActivity a) { base(a).teamRepository = teamRepository.get(); }
  @Override public void inject(TeamProfileFormActivity a) { base(a).teamRepository = teamRepository.get(); }
  @Override public void inject(TeamDirectoryActivity a) { base(a).teamRepository = teamRepository.get(); }
  @Override public void inject(TeamAddUserActivity a) { base(a).teamRepository = teamRepository.get(); a.connectRepository = connectRepository.get(); }
  @Override public void inject(FlexSearchActivity a) { base(a).teamRepository = teamRepository.get(); a.userRepository = userRepository.get(); }
  /**
   * Only the base fields.
   */
  @Override public void inject(LocationSelectionActivity a) { base(a); }

  public static final class Builder {
    /**
     * The only input the component needs; it must be set before build.
     */
    private AppModule appModule;

    private Builder() {}

    public Builder appModule(AppModule appModule) {
      // A null module fails here with a NullPointerException rather than later.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      // Throws IllegalStateException if appModule was never set.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(appModule);
    }
  }
}
