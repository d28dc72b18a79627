package prilatia.net.optixapp.injector;

import javax.inject.Singleton;

import dagger.Component;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.activities.MainActivity;
import prilatia.net.optixapp.activities.bookings.BookingEditActivity;
import prilatia.net.optixapp.activities.bookings.BookingSchedulerActivity;
import prilatia.net.optixapp.activities.bookings.MyBookingsActivity;
import prilatia.net.optixapp.activities.bookings.PlanSelectionActivity;
import prilatia.net.optixapp.activities.bookings.RecurrenceCustomActivity;
import prilatia.net.optixapp.activities.bookings.RecurrenceSelectionActivity;
import prilatia.net.optixapp.activities.bookings.RoomBookingDetailActivity;
import prilatia.net.optixapp.activities.bookings.comfirmation.RoomBookingConfirmationActivity;
import prilatia.net.optixapp.activities.bookings.comfirmation.SearchInviteesActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceListFragment;
import prilatia.net.optixapp.activities.more.WelcomeLandingActivity;
import prilatia.net.optixapp.activities.plans.PlanActivity;
import prilatia.net.optixapp.beacons.monitoring.BeaconsMonitoringAlarm;
import prilatia.net.optixapp.beacons.service.BeaconsMonitoringService;
import prilatia.net.optixapp.bookings.active.ActiveBookingActivity;
import prilatia.net.optixapp.bookings.resource.ResourceListingFragment;
import prilatia.net.optixapp.canvas.ui.CanvasTabFragment;
import prilatia.net.optixapp.canvas.ui.CanvasWebViewActivity;
import prilatia.net.optixapp.connect.UserProfileViewActivity;
import prilatia.net.optixapp.connect.di.ConnectComponent;
import prilatia.net.optixapp.feed.ui.CreatePostActivity;
import prilatia.net.optixapp.feed.ui.LocationSelectionActivity;
import prilatia.net.optixapp.login.LoginOnboardingActivity;
import prilatia.net.optixapp.login.OAuthLoginWebviewActivity;
import prilatia.net.optixapp.login.RequestAccessActivity;
import prilatia.net.optixapp.login.SearchCityActivity;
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
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity;
import prilatia.net.optixapp.plans.PlanSaleSelectionActivity;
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
import prilatia.net.optixapp.user.ui.MyPrivateDetailActivity;
import prilatia.net.optixapp.user.ui.MyProfileActivity;
import prilatia.net.optixapp.venue.WorkspacesFilterSyncService;
import prilatia.net.optixapp.venue.WorkspacesSyncService;
import retrofit2.Retrofit;

/**
 * The application component; the chat components draw on it as their ConnectComponent. Screens
 * without fields of their own go through inject(GenericActivity).
 */
@Singleton
@Component(modules = AppModule.class)
public interface AppComponent extends ConnectComponent {
    Retrofit retrofit();

    AuthManager authManager();

    UserRepository userRepository();

    TeamRepository teamRepository();

    void inject(GenericActivity activity);
    void inject(MainActivity activity);
    void inject(LoginOnboardingActivity activity);
    void inject(PlanPaymentConfirmationActivity activity);
    void inject(BookingSchedulerActivity activity);
    void inject(MyBookingsActivity activity);
    void inject(PlanSelectionActivity activity);
    void inject(RoomBookingDetailActivity activity);
    void inject(RecurrenceCustomActivity activity);
    void inject(RecurrenceSelectionActivity activity);
    void inject(BookingEditActivity activity);
    void inject(RoomBookingConfirmationActivity activity);
    void inject(SearchInviteesActivity activity);
    void inject(ActiveBookingActivity activity);
    void inject(MainPaymentMethodsActivity activity);
    void inject(PlanSaleSelectionActivity activity);
    void inject(MyPrivateDetailActivity activity);
    void inject(MyProfileActivity activity);
    void inject(UserProfileViewActivity activity);
    void inject(PlanActivity activity);
    void inject(InvoiceDetailActivity activity);
    void inject(WelcomeLandingActivity activity);
    void inject(VenueListActivity activity);
    void inject(SearchCityActivity activity);
    void inject(OAuthLoginWebviewActivity activity);
    void inject(RequestAccessActivity activity);
    void inject(CanvasWebViewActivity activity);
    void inject(ProductsPurchaseDetailActivity activity);
    void inject(ProductsHomeActivity activity);
    void inject(ProductsMyPurchasesActivity activity);
    void inject(CreatePostActivity activity);
    void inject(OnboardingWelcomeActivity activity);
    void inject(OnboardingSectionsOverviewActivity activity);
    void inject(OnboardingContainerActivity activity);
    void inject(OnboardingNotificationActivity activity);
    void inject(InvoiceListFragment fragment);
    void inject(CanvasTabFragment fragment);
    void inject(MenuFragment fragment);
    void inject(ResourceListingFragment fragment);
    void inject(NPSActivityDelegate delegate);
    void inject(BeaconsMonitoringAlarm receiver);
    void inject(BeaconsMonitoringService service);
    void inject(MemberStatusCheckService service);
    void inject(EmailDeepLinkService service);
    void inject(UnverifiedPaymentService service);
    void inject(AgreeToCustomTermsService service);
    void inject(PlansService service);
    void inject(InvoiceService service);
    void inject(NotificationCheckInService service);
    void inject(NotificationBookingExtendService service);
    void inject(NotificationHandlerService service);
    void inject(WorkspacesSyncService service);
    void inject(WorkspacesFilterSyncService service);
    void inject(TeamOverviewActivity activity);
    void inject(TeamOverviewDetailActivity activity);
    void inject(TeamProfileActivity activity);
    void inject(TeamProfileFormActivity activity);
    void inject(TeamDirectoryActivity activity);
    void inject(TeamAddUserActivity activity);
    void inject(FlexSearchActivity activity);
    void inject(LocationSelectionActivity activity);
}
