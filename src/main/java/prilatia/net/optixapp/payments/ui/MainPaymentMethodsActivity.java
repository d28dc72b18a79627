/*
 * Shows the member's personal payment option and one option per team, and opens the payment
 * methods screen for the row tapped. On each resume the list is cleared and the view model is
 * asked for the user's cards. showUserPaymentMethods adds the Personal header and row and then
 * asks for teams. showTeam either requests team cards or, with no teams, opens the personal screen
 * directly. showTeamPaymentMethods appends a header and a row per team and hides the loading
 * screen. mainOptionItemArrayList is the shared state these callbacks fill, and each refresh
 * builds a new adapter over it.
 */
package prilatia.net.optixapp.payments.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.adapters.MainOptionItem;
import prilatia.net.optixapp.adapters.MainPaymentMethodsAdapter;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.bookings.active.SimpleActiveBookingActivity;
import prilatia.net.optixapp.dataModels.PaymentMethod;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.payments.model.PaymentMethodInfo;
import prilatia.net.optixapp.payments.model.TeamPaymentMethod;
import prilatia.net.optixapp.teams.TeamRepository;
import prilatia.net.optixapp.teams.model.Organization;
import prilatia.net.optixapp.utilities.ApiErrorDialogButton;
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil;

public class MainPaymentMethodsActivity extends SimpleActiveBookingActivity implements MainPaymentMethodsLifecycle.View {
    private ListView mainPaymentsListView;
    private ArrayList<MainOptionItem> mainOptionItemArrayList;
    private User user;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private int RESULT_CODE_PAYMENT_METHOD = 5;
    public static Intent getStartingIntent(Context context) {
        return new Intent(context, MainPaymentMethodsActivity.class);
    }
    @Inject
    PaymentRepository paymentRepository;

    @Inject
    TeamRepository teamRepository;

    private MainPaymentMethodsViewModel viewModel;
    /**
     * Starts as true and is set to false only when the user belongs to no organization. In that
     * case any return from the payment methods screen closes this activity as well.
     */
    private boolean haveOrganizations = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_payment_methods);
        PrilatiaApplication.appComponent(this).inject(this);
        viewModel = new MainPaymentMethodsViewModel(PrilatiaApplication.instance(this), paymentRepository, teamRepository);
        viewModel.onViewAttached(this);
        Intent passedIntent = getIntent();
        // Read once at creation; retrieveSelectedPaymentMethodForUser dereferences it, so an
        // authenticated user must exist when the activity resumes.
        user = APIAuthService.getAuthenticatedUser(this);
        setupDefaultToolbar(R.string.PaymentMethods_title);
        mainPaymentsListView = findViewById(R.id.mainPaymentMethodsListView);
        getBottomSheetDelegate().setSheetOffsetForScrollableElement(mainPaymentsListView);

        // Starts empty; the view model callbacks fill it after each resume.
        mainOptionItemArrayList = new ArrayList<>();


        mainPaymentsListView.setAdapter(new MainPaymentMethodsAdapter(this, mainOptionItemArrayList));
        mainPaymentsListView.refreshDrawableState();
        mainPaymentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Only Personal and AdminTeam rows open the next screen; Header rows and any other
                // type ignore taps.
                final MainOptionItem mainOptionItem = mainOptionItemArrayList.get(position);
                if (mainOptionItem.itemType == MainOptionItem.MainOptionItemType.Personal || mainOptionItem.itemType == MainOptionItem.MainOptionItemType.AdminTeam) {
                    pushPaymentMethodsActivity(mainOptionItem, true);

                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaching and reloading on every resume means changes made in the payment methods
        // screen appear when the user returns.
        viewModel.onViewAttached(this);
        retrieveSelectedPaymentMethodForUser();
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewModel.onViewDetached();
    }

    /**
     * Walks backward from the item's position to the nearest Header and returns its title. For
     * example, in the list [Header "Personal", Personal row], the row at index 1 is not a header,
     * index 0 is, so the result is "Personal". Returns null if the item is not in the list or no
     * header lies above it.
     */
    private String getTitleForMainOptionItem(MainOptionItem mainOptionItem)
    {
        String result = null;
        if (mainOptionItemArrayList != null && mainOptionItemArrayList.size() > 0 && mainOptionItemArrayList.contains(mainOptionItem))
        {
            int index = mainOptionItemArrayList.indexOf(mainOptionItem);
            while(index >= 0)
            {
                MainOptionItem findItem = mainOptionItemArrayList.get(index);
                if (findItem.itemType == MainOptionItem.MainOptionItemType.Header)
                {
                    result = findItem.title;
                    break;
                }

                index = index - 1;
            }
        }


        return result;
    }
    private void pushPaymentMethodsActivity(MainOptionItem mainOptionItem, boolean shouldAssignResult)
    {
        Intent intent = PaymentMethodsActivity.Companion.getStartingIntent(this, null, mainOptionItem.id, mainOptionItem.itemType, 0, getTitleForMainOptionItem(mainOptionItem));


        // When the screen is opened automatically (shouldAssignResult false),
        // FLAG_ACTIVITY_NO_ANIMATION is added; the request code is set in both cases.
        if (!shouldAssignResult)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        startActivityForResult(intent, RESULT_CODE_PAYMENT_METHOD);
    }
    /**
     * Builds a new adapter over the same list each time instead of notifying the current one.
     */
    private void refreshListView()
    {
        mainPaymentsListView.setAdapter(new MainPaymentMethodsAdapter(this, mainOptionItemArrayList));
        mainPaymentsListView.refreshDrawableState();
    }
    @Override
    public void showTeam(List<? extends Organization> organizationList) {
        // With teams, the list is completed later by showTeamPaymentMethods.
        if (organizationList.size() > 0)
        {
            viewModel.getTeamPaymentMethods(organizationList);
        }
        else
        {
            // Set before launching so that onActivityResult finishes this activity when the user
            // comes back.
            haveOrganizations = false;

            // Opens the Personal row added by showUserPaymentMethods and returns after the first
            // match; without one, the list is shown as it is.
            for (MainOptionItem mainOptionItem : mainOptionItemArrayList)
            {
                if (mainOptionItem.itemType == MainOptionItem.MainOptionItemType.Personal)
                {
                    hideLoadingScreen(false);
                    pushPaymentMethodsActivity(mainOptionItem, false);
                    return;
                }
            }




            refreshListView();
            hideLoadingScreen(false);
        }

    }
    private void retrieveSelectedPaymentMethodForUser()
    {

        // Clearing first keeps the previous resume's rows from being added a second time.
        mainOptionItemArrayList.clear();
        refreshListView();
        viewModel.getUserPaymentMethods(this.user.memberId);
    }

    @Override
    public void showUserPaymentMethods(PaymentMethodInfo paymentMethodInfo)
    {
        List<PaymentMethod> paymentMethods = paymentMethodInfo.getCards();
        // Personal rows always come first; the team lookup starts only after they are added.
        addPersonalOptionItem(this.user, new ArrayList<>(paymentMethods));
        viewModel.getTeam();
    }
    @Override
    public void showTeamPaymentMethods(List<TeamPaymentMethod> teamPaymentMethods) {
        for (TeamPaymentMethod teamPaymentMethod : teamPaymentMethods)
        {
            addOrganizationOptionItem(teamPaymentMethod.getTeam(), new ArrayList<>(teamPaymentMethod.getCards()));
        }

        mainPaymentsListView.setAdapter(new MainPaymentMethodsAdapter(this, mainOptionItemArrayList));
        refreshListView();
        hideLoadingScreen(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies only to this request code when the user has no teams; with teams the list stays
        // open and onResume reloads it.
        if (requestCode == RESULT_CODE_PAYMENT_METHOD && haveOrganizations == false){
            finish();
        }
    }

    /**
     * Adds a header with the organization's name and logo, then one AdminTeam row. The row
     * subtitle is the default card's typeName, then " ending ", then last4, or empty if no card is
     * default; if several are default, the last one wins. The final flag is true when any card is
     * unverified. For example, a verified default Visa ending 1234 plus one unverified card gives
     * "Visa ending 1234" with the flag true. An empty card list gives an empty subtitle with the
     * flag false.
     */
    private void addOrganizationOptionItem(Organization organization, ArrayList<PaymentMethod> paymentMethods) {
        MainOptionItem orgHeaderOption = new MainOptionItem(organization.name,
                "",
                organization.logo,
                MainOptionItem.MainOptionItemType.Header,
                -1);
        mainOptionItemArrayList.add(orgHeaderOption);

        PaymentMethod organizationDefaultPaymentMethod = null;
        Boolean allPaymentMethodsVerified = true;
        for (PaymentMethod card : paymentMethods) {
            if (card.defaultCard) {
                organizationDefaultPaymentMethod = card;
            }
            if (card.isVerified == false)
            {
                allPaymentMethodsVerified = false;
            }
        }

        if (organizationDefaultPaymentMethod == null) {
            MainOptionItem mainOptionItem = new MainOptionItem("Team payment method",
                    "",
                    organization.logo,
                    MainOptionItem.MainOptionItemType.AdminTeam,
                    Integer.valueOf(organization.organizationId).intValue(),
                    !allPaymentMethodsVerified);
            mainOptionItemArrayList.add(mainOptionItem);

        } else {
            MainOptionItem mainOptionItem = new MainOptionItem("Team payment method",
                    organizationDefaultPaymentMethod.typeName + " ending " +
                            organizationDefaultPaymentMethod.last4,
                    organization.logo,
                    MainOptionItem.MainOptionItemType.AdminTeam,
                    Integer.valueOf(organization.organizationId).intValue(),
                    !allPaymentMethodsVerified);
            mainOptionItemArrayList.add(mainOptionItem);


        }
    }
    /**
     * Same rules as addOrganizationOptionItem, but with a fixed "Personal" header, the user's
     * image, and the member id as the row id.
     */
    private void addPersonalOptionItem(User user, ArrayList<PaymentMethod> paymentMethods) {
        MainOptionItem orgHeaderOption = new MainOptionItem("Personal",
                "",
                -1,
                MainOptionItem.MainOptionItemType.Header,
                -1);
        mainOptionItemArrayList.add(orgHeaderOption);

        PaymentMethod organizationDefaultPaymentMethod = null;
        Boolean allPaymentMethodsVerified = true;
        for (PaymentMethod card : paymentMethods) {
            if (card.defaultCard) {
                organizationDefaultPaymentMethod = card;
            }
            if (card.isVerified == false)
            {
                allPaymentMethodsVerified = false;
            }
        }

        if (organizationDefaultPaymentMethod == null) {
            MainOptionItem mainOptionItem = new MainOptionItem("Personal payment method",
                    "",
                    user.imagePath,
                    MainOptionItem.MainOptionItemType.Personal,
                    user.memberId,
                    !allPaymentMethodsVerified);
            mainOptionItemArrayList.add(mainOptionItem);

        } else {
            MainOptionItem mainOptionItem = new MainOptionItem("Personal payment method",
                    organizationDefaultPaymentMethod.typeName + " ending " +
                            organizationDefaultPaymentMethod.last4,
                    user.imagePath,
                    MainOptionItem.MainOptionItemType.Personal,
                    user.memberId,
                    !allPaymentMethodsVerified);
            mainOptionItemArrayList.add(mainOptionItem);


        }
    }
    /**
     * Uses a fixed description about failing to retrieve payment methods, whatever the code, and
     * puts the same no-op OK button in two button slots.
     */
    @Override
    public void showError(int code, String message, String detail) {
        String descString;
        ApiErrorDialogButton cancelButton = new ApiErrorDialogButton(getString(R.string.apiError_OK), new Runnable() {
            @Override
            public void run() {
            }
        });
        descString = getString(R.string.ConfirmPayment_fail_retrieve_payment_methods);

        ApiErrorDialogUtil eDialog = new ApiErrorDialogUtil(this,
                code,
                message,
                detail,
                descString,
                cancelButton,
                null,
                null,
                cancelButton);
    }

    /**
     * Maps the view model's refresh calls onto the loading screen, passing rotate through
     * unchanged.
     */
    @Override
    public void showRefreshing(boolean refreshing, boolean rotate) {
        if (refreshing) {
            showLoadingScreen(rotate);
        } else {
            hideLoadingScreen(rotate);
        }

    }
}
