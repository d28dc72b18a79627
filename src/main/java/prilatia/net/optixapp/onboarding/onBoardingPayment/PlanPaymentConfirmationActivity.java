/*
 * Shows the confirmation step for paying for a selected member plan: a summary row for the plan,
 * price rows filled in from an invoice, tax and totals, the chosen payment method, and a button
 * that subscribes the member to the plan. The activity owns a PlanPaymentConfirmationViewModel
 * built in onCreate from the injected repositories, and it passes the launch intent to that view
 * model. The view model drives the screen back through the PlanPaymentConfirmationLifecycle.View
 * methods it implements. The view model is attached in onCreate and onResume and detached in
 * onPause, and each finished loading animation hands off to nextOnBoarding.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.dataModels.Invoice;
import prilatia.net.optixapp.dataModels.MemberPlan;
import prilatia.net.optixapp.dataModels.PaymentMethod;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.ApiErrorDialogButton;
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.venue.VenueRepository;
import prilatia.net.optixapp.widgets.DoneButtonLayout;

public class PlanPaymentConfirmationActivity extends GenericActivity implements PlanPaymentConfirmationLifecycle.View {

    /**
     * Extra keys for the two launch modes; the activity never reads them itself but passes the
     * whole intent to viewModel.initState.
     */
    public static final String SELECTED_PLAN = "selected_plan";
    public static final String ON_BOARDING_ASSETS = "on_boarding_assets";

    /**
     * Each overload sets at most one extra, and a null argument leaves the intent without any
     * extra.
     */
    public static Intent getStartingIntent(Context context, OnBoardingAssets onBoardingAssets){
        Intent startingIntent = new Intent(context, PlanPaymentConfirmationActivity.class);
        if(onBoardingAssets != null) startingIntent.putExtra(ON_BOARDING_ASSETS, onBoardingAssets);
        return startingIntent;
    }

    public static Intent getStartingIntent(Context context, MemberPlan selectedPlan){
        Intent startingIntent = new Intent(context, PlanPaymentConfirmationActivity.class);
        if(selectedPlan != null) startingIntent.putExtra(SELECTED_PLAN, selectedPlan);
        return startingIntent;
    }

    /**
     * Created fresh in each onCreate and kept for the activity's lifetime; every screen action
     * goes through it.
     */
    private PlanPaymentConfirmationLifecycle.ViewModel viewModel;

    @Inject
    PaymentRepository paymentRepository;
    @Inject
    UserRepository userRepository;
    @Inject
    VenueRepository venueRepository;
    @Inject
    PlansRepository plansRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_payment_confirmation);
        // Injection must happen before the next statement, because the view model constructor
        // receives these repository fields and they are unset until then.
        getAppComponent().inject(this);

        setAllowTermsAndConditionsCheck(false);

        //  Initialize viewModel
        viewModel = new PlanPaymentConfirmationViewModel(PrilatiaApplication.instance(this), venueRepository, userRepository, paymentRepository, plansRepository);
        // Attached before initState and any request, so the view is already registered when work
        // starts.
        viewModel.onViewAttached(this);

        viewModel.initState(getIntent());

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            toolbar.setTitle(R.string.OnBoardingPlanPaymentConfirmation_toolbar);
        }

        User user = APIAuthService.getAuthenticatedUser(this);
        // Stays -1 when no authenticated user exists, and that value is still passed on to the
        // price and subscribe requests.
        int memberId = -1;
        if(user != null) memberId = user.memberId;

        // Without onboarding assets, only the default payment method is requested here and the
        // layout is not built; with assets, the plan and payment method already held by the view
        // model are used at once.
        if(viewModel.getOnBoardingAssets() == null){
            viewModel.getDefaultPaymentMethod();
        }
        else {
            buildInitialLayout(memberId, viewModel.getSelectedPlan(), viewModel.getPaymentMethod());
        }
    }

    @Override
    public void buildInitialLayout(int memberId, MemberPlan plan, PaymentMethod paymentMethod) {
        // Both dates come from the view model's selected plan rather than the plan argument, with
        // an offset of 0.
        Calendar effectiveDate = AppUtil.getCalendarInstance(this, viewModel.getSelectedPlan().getEffectiveDate(), 0);
        Calendar expiryDate = AppUtil.getCalendarInstance(this, viewModel.getSelectedPlan().getExpiryDate(), 0);

        // The description is hidden when there is no loaded venue or its billingDate is -1;
        // otherwise it checks one-off first, then yearly, and falls back to monthly with the
        // ordinal of billingDate.
        if(APIVenueService.venue == null || APIVenueService.venue.billingDate == -1) {
            (findViewById(R.id.descriptionTextView)).setVisibility(View.GONE);
        }
        else if(viewModel.getSelectedPlan().isOneOffPlan()){
            ((TextView)findViewById(R.id.descriptionTextView)).setText(getString(R.string.plan_payment_confirmation_one_off_plan));
        }
        else if(viewModel.getSelectedPlan().isYearlyPlan()){
            ((TextView)findViewById(R.id.descriptionTextView)).setText(getString(R.string.plan_payment_confirmation_yearly_plan));
        }
        else {
            ((TextView)findViewById(R.id.descriptionTextView)).setText(String.format(getString(R.string.plan_payment_confirmation_monthly_plan), AppUtil.ordinal(APIVenueService.venue.billingDate)));
        }
        buildPaymentListLayout(memberId, plan, effectiveDate, expiryDate);
        buildPaymentMethodLayout(paymentMethod, plan, effectiveDate, expiryDate);

        DoneButtonLayout doneButtonLayout = findViewById(R.id.doneButton);
        doneButtonLayout.showBlackLine(false);

        // The first label is used only for a paid plan whose payment method is missing or has a
        // typeId other than 2; a price of 0 or a typeId of 2 gives the second label.
        if(plan.getPrice() != 0 && (paymentMethod == null || paymentMethod.typeId != 2)){
            doneButtonLayout.setPrimaryActionButtonText(getString(R.string.ScheduleConfirmation_next_button));
        }
        else {
            doneButtonLayout.setPrimaryActionButtonText(getString(R.string.ScheduleConfirmation_next_button2));
        }
        // The listener captures this call's memberId and plan, so later taps reuse them.
        doneButtonLayout.setPrimaryButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPayment(memberId, plan);
            }
        });
    }

    /**
     * Puts a placeholder row with only the plan name, hides the footer's text area and amount, and
     * then asks the view model for the real price; updatePaymentListLayout replaces the
     * placeholder.
     */
    private void buildPaymentListLayout(int memberId, MemberPlan plan,
                                        Calendar effectiveDate, Calendar expiryDate) {
        if(plan == null) return;
        LinearLayout titleLayout = findViewById(R.id.payment_list_title);
        TextView titleTextView = titleLayout.findViewById(R.id.titleTextView);

        titleTextView.setText(getString(R.string.OnBoardingPlanPaymentConfirmation_summary_title));

        LinearLayout itemsLayout =  findViewById(R.id.payment_list);
        itemsLayout.addView(CreatePaymentItemView(R.drawable.ic_plan, plan.getPlanName(), "", ""));

        LinearLayout footerLayout =  findViewById(R.id.plan_payment_total);
        footerLayout.findViewById(R.id.footerTextAreaLayout).setVisibility(View.GONE);
        footerLayout.findViewById(R.id.amountTextView).setVisibility(View.GONE);
        footerLayout.findViewById(R.id.amountTitleTextView).setVisibility(View.GONE);
        
        // Converts milliseconds to whole seconds as an int for the date formatter, so 90,000 ms
        // becomes 90.
        int effectiveDateInt = (int) (effectiveDate.getTimeInMillis()/1000);
        String startDate = AppUtil.dateStringYYYYMMDD(this, effectiveDateInt);
        String endDate = null;
        // An end date is sent only when expiry is strictly after the effective date; otherwise it
        // stays null.
        if(viewModel.getSelectedPlan().getExpiryDate() > viewModel.getSelectedPlan().getEffectiveDate()){

            int endDateInt = (int) (expiryDate.getTimeInMillis()/1000);
            endDate = AppUtil.dateStringYYYYMMDD(this, endDateInt);
        }

        viewModel.getPlanPrice(memberId, plan.getPlanId(), startDate, endDate);
    }

    @Override
    public void updatePaymentListLayout(MemberPlan memberPlan, Invoice invoice) {
        if(invoice == null) return;
        LinearLayout itemsLayout =  findViewById(R.id.payment_list);
        itemsLayout.removeAllViews();
        // Item rows prefer the venue's currency symbol, while the footer and tax views below
        // always use the invoice's symbol.
        String currencySymbol = APIVenueService.venue != null ? APIVenueService.venue.currencySymbol : invoice.currencySymbol;
        itemsLayout.addView(CreatePaymentItemView(R.drawable.ic_plan,
                memberPlan.getPlanName(),
                invoice.description,
                AppUtil.formatCurrencyTwoDecimal(currencySymbol,
                        invoice.subtotal)));

        //Add on setup fee and/or deposit
        float paymentTotal = 0;
        // The setup fee and deposit each add a row and count toward paymentTotal only when they
        // are above zero; this sum is treated as an extra on top of the invoice's own figures.
        if(invoice.setupFee > 0){
            paymentTotal += invoice.setupFee;

            itemsLayout.addView(CreatePaymentItemView(0,
                    "Setup fee",
                    "non-refundable",
                    AppUtil.formatCurrencyTwoDecimal(currencySymbol,
                            invoice.setupFee)));
        }

        if(invoice.deposit > 0){
            paymentTotal += invoice.deposit;

            itemsLayout.addView(CreatePaymentItemView(0,
                    "Deposit",
                    "refundable at admin's discretion",
                    AppUtil.formatCurrencyTwoDecimal(currencySymbol,
                            invoice.deposit)));
        }
        
        LinearLayout footerLayout =  findViewById(R.id.plan_payment_total);

        float taxTotal = buildTaxLayout(invoice, paymentTotal);

        // For example, with subtotal 100, total 110, setup fee 20, deposit 30 and taxRate 10:
        // paymentTotal is 50 and taxTotal is 5, so the subtotal shows 150 and the total shows 165.
        // With no extras, the invoice's figures are shown unchanged.
        if(paymentTotal > 0) {
            ((TextView) footerLayout.findViewById(R.id.subtotalTextView)).setText(AppUtil.formatCurrencyTwoDecimal(invoice.currencySymbol,
                    invoice.subtotal + paymentTotal));
            ((TextView) footerLayout.findViewById(R.id.totalTextView)).setText(AppUtil.formatCurrencyTwoDecimal(invoice.currencySymbol,
                    invoice.total + paymentTotal + taxTotal));
        } else {
            ((TextView) footerLayout.findViewById(R.id.subtotalTextView)).setText(AppUtil.formatCurrencyTwoDecimal(invoice.currencySymbol,
                    invoice.subtotal));
            ((TextView) footerLayout.findViewById(R.id.totalTextView)).setText(AppUtil.formatCurrencyTwoDecimal(invoice.currencySymbol,
                    invoice.total));
        }
    }

    /**
     * Returns only the tax on the extra charges, not the invoice's own tax. Each call appends a
     * new title and value view, and neither container is cleared here.
     */
    private float buildTaxLayout(Invoice invoice, float paymentTotal){

        LinearLayout taxTitleLayout =  findViewById(R.id.taxTitleLayout);
        LinearLayout taxValueLayout =  findViewById(R.id.taxNumberLayout);

        TextView taxTitle = ((TextView)LayoutInflater.from(this).inflate(R.layout.invoice_tax_title, taxTitleLayout, false));
        String taxString = getString(R.string.plan_payment_confirmation_tax_title);
        // The rate is appended to the title only when it is positive.
        if(invoice.taxRate > 0) taxString += " (" + invoice.taxRate + "%)";
        taxTitle.setText(taxString);
        float newTaxTotal = 0;

        TextView taxValue = ((TextView)LayoutInflater.from(this).inflate(R.layout.invoice_tax_number_title, taxValueLayout, false));
        if(paymentTotal > 0) {
            // taxRate is a percentage, so a rate of 10 on extras of 50 gives 50 × 0.10 = 5, which
            // is added to invoice.tax for display.
            newTaxTotal = paymentTotal * (invoice.taxRate / 100.0f);
            taxValue.setText(AppUtil.formatCurrencyTwoDecimal(invoice.currencySymbol, invoice.tax + newTaxTotal));
        } else {
            taxValue.setText(AppUtil.formatCurrencyTwoDecimal(invoice.currencySymbol, invoice.tax));
        }
        taxTitleLayout.addView(taxTitle);
        taxValueLayout.addView(taxValue);
        return newTaxTotal;
    }

    private void buildPaymentMethodLayout(PaymentMethod paymentMethod,
                                          MemberPlan plan,
                                          Calendar effectiveDate, Calendar expiryDate) {
        LinearLayout paymentMethodLayout = findViewById(R.id.selected_payment_method);
        // With no payment method, the whole section is hidden and nothing else is filled in.
        if(paymentMethod == null) {
            paymentMethodLayout.setVisibility(View.GONE);
            return;
        }

        ImageView cardIcon = paymentMethodLayout.findViewById(R.id.paymentImageView);
        cardIcon.setImageResource(AppUtil.getCardImageResource(paymentMethod));

        TextView cardTypeTextView = paymentMethodLayout.findViewById(R.id.paymentNameTextView);
        cardTypeTextView.setText(paymentMethod.typeName);

        TextView cardNumberTextView = paymentMethodLayout.findViewById(R.id.paymentIdTextView);
        cardNumberTextView.setText(paymentMethod.last4);

        paymentMethodLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Inflated with no parent, so the caller must add the view. An imageResource of 0, as used for
     * the fee rows, clears the icon's background.
     */
    private View CreatePaymentItemView(int imageResource, String mainTitle, String subTitle, String total) {
        View v =  getLayoutInflater().inflate(R.layout.list_item_w_icon_title_subtitle_amount, null);
        ImageView iconImageView = v.findViewById(R.id.iconImageView);
        iconImageView.setBackgroundResource(imageResource);
        TextView titleTextView = v.findViewById(R.id.titleTextView);
        titleTextView.setText(mainTitle);
        TextView subtitleTextView = v.findViewById(R.id.subtitleTextView);
        subtitleTextView.setText(subTitle);

        TextView priceTextView = v.findViewById(R.id.amountTextView);
        priceTextView.setText(total);
        return v;
    }

    /**
     * Recomputes the dates with the same rules as the price request, so the subscription covers
     * the same period that was quoted.
     */
    private void confirmPayment(int memberId, MemberPlan plan) {
        Calendar effectiveDate = AppUtil.getCalendarInstance(this, viewModel.getSelectedPlan().getEffectiveDate(), 0);
        Calendar expiryDate = AppUtil.getCalendarInstance(this, viewModel.getSelectedPlan().getExpiryDate(), 0);

        // The upgrade flag is set when AppUtil.isToday accepts the effective date in seconds.
        boolean shouldUpgrade = AppUtil.isToday(getApplicationContext(), (int) (effectiveDate.getTimeInMillis() / 1000));
        String startDate = AppUtil.dateStringYYYYMMDD(getApplicationContext(), (int) (effectiveDate.getTimeInMillis() / 1000));
        String endDate = null;
        if(viewModel.getSelectedPlan().getExpiryDate() > viewModel.getSelectedPlan().getEffectiveDate()){

            endDate = AppUtil.dateStringYYYYMMDD(getApplicationContext(), (int) (expiryDate.getTimeInMillis() / 1000));
        }
        viewModel.subscribeToPlan(memberId, plan.getPlanId(),startDate, endDate, shouldUpgrade);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                //  Triggers a backPress signal
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        viewModel.onViewAttached(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        viewModel.onViewDetached();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The view model writes its state into the bundle before the superclass saves its own.
        viewModel.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void showRefreshing(boolean refreshing, boolean allowUserCancellation) {
        if (refreshing) {
            showLoadingScreen(allowUserCancellation);
        } else {
            hideLoadingScreen(allowUserCancellation);
        }
    }

    @Override
    public void showError(int code, String title, String message) {
        // The only button on a general error closes the screen.
        ApiErrorDialogButton okButton = new ApiErrorDialogButton(getString(R.string.apiError_OK), new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        new ApiErrorDialogUtil(this, code, title, message, getString(R.string.OnBoardingPlanPaymentConfirmation_fail),
                okButton, null, null);
    }

    @Override
    public void showPaymentError(int code, String title, String message) {

        // OK has an empty action and leaves the screen open so the user can retry.
        ApiErrorDialogButton leftButton = new ApiErrorDialogButton(getString(R.string.apiError_OK), new Runnable() {
            @Override
            public void run() {
            }
        });

        ApiErrorDialogButton middleButton = new ApiErrorDialogButton(getString(R.string.apiError_Retry), new Runnable() {
            @Override
            public void run() {
                // Re-reads the authenticated user on each retry and falls back to -1 as in
                // onCreate, then repeats the subscribe request with the view model's selected
                // plan.
                User user = APIAuthService.getAuthenticatedUser(PlanPaymentConfirmationActivity.this);
                int memberId = -1;
                if(user != null) memberId = user.memberId;
                confirmPayment(memberId, viewModel.getSelectedPlan());
            }
        });

        new ApiErrorDialogUtil(this, code, title, message, getString(R.string.OnBoardingPlanPaymentConfirmation_payment_fail),
                leftButton, null, middleButton);
    }

    @Override
    public void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void nextOnBoarding() {
        // Without onboarding assets, the next screen is the plan list; with assets, the onboarding
        // flow continues, passing 3 and the same assets.
        if(viewModel.getOnBoardingAssets() == null){
            OptixNavUtils.Organizations.showPlans(this);
        }
        else {
            OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 3, viewModel.getOnBoardingAssets());
        }
    }

    public void close() {
        finish();
    }

    @Override
    protected void loadingScreenAnimationCompleted() {
        // After the base handling runs with true, this always moves on to the next screen.
        super.loadingScreenAnimationCompleted(true);
        nextOnBoarding();
    }
}
