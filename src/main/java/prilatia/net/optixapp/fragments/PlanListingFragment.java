/*
 * Shows one membership plan as a two-sided card and turns the user's choice into a dated plan
 * returned to the hosting activity. The front face shows price, period and one row per access
 * entry, and the back face shows description and restrictions; tapping "more info" on either face
 * flips between them by retargeting two shared animator sets. Confirm stores the plan and opens a
 * start-date picker. The date listener then either finishes at once (fixed-duration or one-off
 * plans) or opens a 0–12 number picker whose answer comes back through onReturnNumber.
 * finishPlanSelection stamps effective and expiry dates onto the plan, sets it as the activity
 * result and finishes the activity, relying on selectedDate and selectedPlan carried across these
 * dialogs.
 */
package prilatia.net.optixapp.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.dataModels.Access;
import prilatia.net.optixapp.dataModels.MemberPlan;
import prilatia.net.optixapp.fragments.Dialogs.NumberPickerDialogFragment;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.FlipAnimation;

public class PlanListingFragment extends Fragment implements NumberPickerDialogFragment.NumberPickerDialogInterface{

    /**
     * Step between number-picker values and the singular threshold in the duration strings; with 1
     * the picker offers every value from 0 to 12, thirteen in all.
     */
    public static final int DURATION_INTERVAL = 1;

    /**
     * Identifiers handed to the number picker to tell yearly from monthly requests; both currently
     * produce the same 0–12 list.
     */
    public static final int PLAN_DURATION_MONTHLY_NUMBER_PICKER_FRAGMENT = 10;
    public static final int PLAN_DURATION_YEARLY_NUMBER_PICKER_FRAGMENT = 11;
    /**
     * Fade duration in milliseconds for the selection overlay in setCardSelected.
     */
    private static final int FADE_ANIMATION_SPEED = 346;

    /**
     * Created in buildInitialLayout, seeds the date picker, overwritten by dateListener and read
     * by finishPlanSelection; stays null when no plan was passed.
     */
    private Calendar selectedDate;
    private LinearLayout frontCardView;
    private LinearLayout backCardView;
    private View rootLayout;
    /**
     * Set only by the confirm button, so dateListener and finishPlanSelection depend on confirm
     * having been pressed first.
     */
    private MemberPlan selectedPlan;

    /**
     * Both faces stay null when the plan argument is null, which is what skips animation setup in
     * onCreateView.
     */
    private View cardFront;
    private View cardBack;

    /**
     * Loaded once from XML and reused for both flip directions by changing their targets.
     */
    private AnimatorSet mSetRightOut;
    private AnimatorSet mSetLeftIn;
    /**
     * Tracks which face is showing; flipCard reads it to pick a direction and then toggles it.
     */
    private boolean mIsBackVisible = false;
    private FlipAnimation backflipAnimation;
    private FlipAnimation flipAnimation;

    private LinearLayout accessDetailLayout;

    /**
     * The plan travels under the "plan" key, which onCreateView reads back.
     */
    public static PlanListingFragment newInstance(MemberPlan memberPlan) {
        PlanListingFragment fragment = new PlanListingFragment();
        Bundle args = new Bundle();
        args.putParcelable("plan", memberPlan);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.plan_viewpager_item, container, false);
        // A missing plan makes buildInitialLayout return early, leaving the inflated layout
        // unpopulated.
        MemberPlan memberPlan = getArguments().getParcelable("plan");

        buildInitialLayout(view, memberPlan);

        // The faces exist only if a plan was present, and flipCard needs the animator sets loaded
        // here.
        if (cardFront != null && cardBack != null) {
            loadAnimations();
            changeCameraDistance();
        }

        return view;
    }

    private void buildInitialLayout(View rootView, final MemberPlan memberPlan) {
        if (memberPlan == null) {
            return;
        }

        selectedDate = AppUtil.getCalendarInstance(getContext());

        cardFront = rootView.findViewById(R.id.card_front);
        cardBack = rootView.findViewById(R.id.card_back);

        // Below API 21 the separate shadow views in both faces are made visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cardFront.findViewById(R.id.shadow).setVisibility(View.VISIBLE);
            cardBack.findViewById(R.id.shadow).setVisibility(View.VISIBLE);
        }

        frontCardView = cardFront.findViewById(R.id.plan_card_front_layout);
        backCardView = cardBack.findViewById(R.id.plan_card_back_layout);

        buildFrontCardLayout(frontCardView, memberPlan);
        buildBackCardLayout(backCardView, memberPlan);
    }

    public void buildFrontCardLayout(LinearLayout contentLayout, final MemberPlan plan) {
        if (plan == null) {
            return;
        }

        CardView cardView = contentLayout.findViewById(R.id.card_main_content);

        // Card height is 73% of the screen height, truncated to whole pixels; a 2000 px screen
        // gives 1460 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (AppUtil.getScreenHeight(getContext()) * .73));
        params.setMargins(AppUtil.dpToPixel(2), AppUtil.dpToPixel(2), AppUtil.dpToPixel(2), AppUtil.dpToPixel(2));
        cardView.setLayoutParams(params);

        // Without a loaded venue or symbol, prices and credits are printed with an empty symbol.
        String currencySymbol = "";
        if(APIVenueService.venue != null && APIVenueService.venue.currencySymbol != null) {
             currencySymbol = APIVenueService.venue.currencySymbol;
        }

        TextView planTitleLabel = contentLayout.findViewById(R.id.dialog_title_text_view);
        planTitleLabel.setText(plan.getPlanName());

        TextView price = contentLayout.findViewById(R.id.price);
        TextView period = contentLayout.findViewById(R.id.period);
        // A positive price shows the formatted amount; yearly and monthly plans fill the period
        // format string with getPeriod, other plans use timePeriodReadable. A zero or negative
        // price shows the "free" text instead.
        if(plan.getPrice() > 0){
            price.setText(AppUtil.formatCurrency(currencySymbol, plan.getPrice()));

            if (plan.isYearlyPlan() || plan.isMonthlyPlan()) {
                period.setText(String.format(getString(R.string.plan_listing_fragment_plan_period), plan.getPeriod()));
            } else {
                period.setText(plan.timePeriodReadable());
            }
        } else {
            price.setText(getString(R.string.plan_listing_fragment_plan_free));
            period.setText(plan.timePeriodReadable());
        }

        RelativeLayout moreInfo = contentLayout.findViewById(R.id.more_info);
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Flip the card
                flipCard();
            }
        });

        // An empty access list swaps the access heading for the "no access" text and adds no rows.
        if(plan.getAccessArrayList().size() == 0){
            TextView accessTitle = contentLayout.findViewById(R.id.access_title);
            accessTitle.setText(getString(R.string.plan_listing_fragment_plan_no_access));
        }
        accessDetailLayout = contentLayout.findViewById(R.id.access_detail_layout);
        if (plan.getAccessArrayList() != null && plan.getAccessArrayList().size() > 0) {

            final DecimalFormat decimalFormat = new DecimalFormat("#.##");
            for (int i = 0; i < plan.getAccessArrayList().size(); i++) {
                Access access = plan.getAccessArrayList().get(i);

                if (access != null) {

                    String accessIdentifier = MemberPlan.Companion.getPlanName(access.name, access.locationId);

                    // -1 with the text "Unlimited" means no credit limit; any credit above -1,
                    // including 0, replaces both.
                    float credit = -1;
                    String creditDetail = "Unlimited";
                    if (access.credit > -1) {
                        credit = access.credit;
                        if (access.unit == Access.CreditUnit.CAD) {
                            // With "#.##" trailing zeros are dropped and at most two decimals
                            // kept; credit 10.0 with symbol "$" and period "month" gives "$10 per
                            // month", and 2.5 in another unit gives "2.5 <unit> per month".
                            creditDetail = currencySymbol + decimalFormat.format(access.credit) + " per " + plan.getPeriod();
                        } else {
                            creditDetail = decimalFormat.format(access.credit) + " " + access.formattedUnit() + " per " + plan.getPeriod();
                        }
                    }

                    // Stays null when there is no discount; a discount of 15 gives "15% discount
                    // on extra usage".
                    String discountDetail = null;
                    if (access.memberDiscount > 0) {
                        discountDetail = decimalFormat.format(access.memberDiscount) + "% discount on extra usage";
                    }

                    // Create custom View
                    accessDetailLayout.addView(CreateMemberPlanItemView(accessIdentifier, creditDetail, discountDetail, false, i, credit));
                }
            }
        }

        Button confirmButton = contentLayout.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Remembered for dateListener and finishPlanSelection, which run after the dialogs
                // close.
                selectedPlan = plan;

                // Initiate a date picker dialog to get user to select a starting date
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DatePickerDialogTheme, dateListener,
                        selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
                // Minimum date is today with hour, minute and second cleared, so today stays
                // selectable while earlier days are blocked.
                Calendar minDate = AppUtil.getCalendarInstance(getContext());
                minDate.set(Calendar.HOUR_OF_DAY, 0);
                minDate.set(Calendar.MINUTE, 0);
                minDate.set(Calendar.SECOND, 0);
                datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());

                // Replaces the dialog's default title with a padded, colored label.
                TextView styledTitle = new TextView(getContext());
                styledTitle.setText(getString(R.string.PlanCard_start_date));
                styledTitle.setTextSize(16);
                styledTitle.setPadding(AppUtil.dpToPixel(24), AppUtil.dpToPixel(24), 0, AppUtil.dpToPixel(12));
                styledTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                styledTitle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                datePickerDialog.setCustomTitle(styledTitle);

                datePickerDialog.show();
            }
        });
    }

    /**
     * Fills the back face with the same card sizing as the front; restrictions and their title are
     * hidden when the value is null or the literal string "null".
     */
    public void buildBackCardLayout(LinearLayout contentLayout, final MemberPlan plan){
        if (plan == null) {
            return;
        }

        CardView cardView = contentLayout.findViewById(R.id.card_main_content);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (AppUtil.getScreenHeight(getContext()) * .73));
        params.setMargins(AppUtil.dpToPixel(2), AppUtil.dpToPixel(2), AppUtil.dpToPixel(2), AppUtil.dpToPixel(2));
        cardView.setLayoutParams(params);

        TextView description = contentLayout.findViewById(R.id.description);
        description.setText(plan.getDescription());

        TextView restrictions = contentLayout.findViewById(R.id.restrictions);
        if (plan.getRestrictions() != null && !plan.getRestrictions().equals("null")) {
            restrictions.setText(plan.getRestrictions());
        } else {
            contentLayout.findViewById(R.id.restrictions_title).setVisibility(View.GONE);
            restrictions.setVisibility(View.GONE);
        }

        RelativeLayout moreInfo = contentLayout.findViewById(R.id.more_info);
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Flip the card
                flipCard();
            }
        });
    }

    /**
     * Fades the front face's selection overlay fully in or out; needs the front face built, so it
     * assumes a plan was present.
     */
    public void setCardSelected(boolean selected){
        View card = frontCardView.findViewById(R.id.card_selected);
        if(selected){
            card.animate().alpha(1).setDuration(FADE_ANIMATION_SPEED).start();
        } else {
            card.animate().alpha(0).setDuration(FADE_ANIMATION_SPEED).start();
        }
    }

    /**
     * Picks a row layout from the credit and discount. A discount with limited credit uses the
     * two-subtitle layout (credit, then discount), or the one-subtitle layout showing only the
     * discount when credit is 0. Otherwise the one-subtitle layout shows the no-credit text for 0
     * or creditDetail for anything else, including "Unlimited", whose credit of -1 is never 0. For
     * example, credit 5 with a 10% discount gives two subtitle lines.
     */
    private View CreateMemberPlanItemView(String accessIdentifier, String creditDetail, String discountDetail, boolean nextArrowVisibility, int i, float creditAmount) {

        View itemView;
        if (discountDetail != null && !creditDetail.equalsIgnoreCase("Unlimited")) {

            if (creditAmount == 0) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_center_w_title_subtitle, null);
                TextView subtitleText = itemView.findViewById(R.id.subtitleTextView);
                subtitleText.setText(discountDetail);
            } else {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_center_w_title_subtitle_subtitle, null);
                TextView rightText = itemView.findViewById(R.id.subtitleTextView);
                rightText.setText(creditDetail);
                TextView rightBottomText = itemView.findViewById(R.id.subSubtitleTextView);
                rightBottomText.setText(discountDetail);
            }
        } else {
            itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_center_w_title_subtitle, null);
            if (creditAmount == 0) {
                TextView subtitleText = itemView.findViewById(R.id.subtitleTextView);
                subtitleText.setText(getString(R.string.plan_listing_fragment_plan_no_credit));
            } else {
                TextView subtitleText = itemView.findViewById(R.id.subtitleTextView);
                subtitleText.setText(creditDetail);
            }
        }

        TextView labelTextView = itemView.findViewById(R.id.titleTextView);
        labelTextView.setText(accessIdentifier);
        labelTextView.setSingleLine(true);
        labelTextView.setEllipsize(TextUtils.TruncateAt.END);
        labelTextView.setPadding(AppUtil.dpToPixel(10), 0, AppUtil.dpToPixel(10), 0);

        // Rows 0, 2, 4 and so on get a white_smoke background, striping the access list.
        if (i % 2 == 0) {
            itemView.findViewById(R.id.contentViewLayout).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_smoke));
        }

        return itemView;
    }

    /**
     * Fills the picker with 0 to 12 for the two duration identifiers and with nothing for any
     * other. This fragment is set as the target so the picker's result reaches onReturnNumber.
     */
    private void createNumberPickerDialog(String dialogTitle, String dialogText, int numberPickerIdentifier) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ArrayList<Integer> minutes = new ArrayList<>();
        if (numberPickerIdentifier == PLAN_DURATION_MONTHLY_NUMBER_PICKER_FRAGMENT || numberPickerIdentifier == PLAN_DURATION_YEARLY_NUMBER_PICKER_FRAGMENT) {
            // Runs while i times the interval is at most 12; with an interval of 1 that adds 0
            // through 12.
            for (int i = 0; i * DURATION_INTERVAL <= 12; ++i) {
                minutes.add(i * DURATION_INTERVAL);
            }
        }

        int selectedIndex = 0;

        // Preselects the position holding 0, which is index 0 here; an empty list also leaves
        // index 0.
        for(int i = 0; i < minutes.size(); i++) {
            if(minutes.get(i) == 0) {
                selectedIndex = i;
                break;
            }
        }

        NumberPickerDialogFragment newFragment = NumberPickerDialogFragment.newInstance(dialogTitle, minutes, selectedIndex, numberPickerIdentifier);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(fm, "numberPicker");
    }

    /**
     * Writes the picked day into selectedDate and clears the time fields, though
     * finishPlanSelection only reads year, month and day. The check order matters: a fixed
     * contract duration wins over the one-off and yearly flags and finishes with the plan's length
     * in days, a one-off finishes with 0, and yearly or any other plan asks for a duration first.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedDate.set(Calendar.YEAR, year);
            selectedDate.set(Calendar.MONTH, monthOfYear);
            selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            selectedDate.set(Calendar.HOUR, 0);
            selectedDate.set(Calendar.MINUTE, 0);
            selectedDate.set(Calendar.SECOND, 0);
            if (selectedPlan.hasFixedContractDuration()) {
                finishPlanSelection(selectedPlan.getDurationInDays());
            } else if(selectedPlan.isOneOffPlan()) {
                finishPlanSelection(0);
            } else if (selectedPlan.isYearlyPlan()) {
                createNumberPickerDialog(getString(R.string.ScheduleCreate_duration), "", PLAN_DURATION_YEARLY_NUMBER_PICKER_FRAGMENT);
            } else {
                createNumberPickerDialog(getString(R.string.ScheduleCreate_duration), "", PLAN_DURATION_MONTHLY_NUMBER_PICKER_FRAGMENT);
            }
        }
    };

    /**
     * Hardware layers are used for the flip, and the camera distance is 8000 scaled by screen
     * density, so density 2.0 gives 16000; a larger distance reduces perspective distortion while
     * the views rotate.
     */
    private void changeCameraDistance() {
        int distance = 8000;
        float scale = getResources().getDisplayMetrics().density * distance;
        cardFront.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        cardBack.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        cardFront.setCameraDistance(scale);
        cardBack.setCameraDistance(scale);
    }

    /**
     * Only loads the sets; flipCard assigns their targets before each start.
     */
    private void loadAnimations() {
        mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.out_animation);
        mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.in_animation);
    }

    /**
     * Flipping to the back animates the front out and the back in, then hides the front when the
     * out-animation ends. Flipping back makes the front visible first so its in-animation can be
     * seen, then swaps the targets.
     */
    public void flipCard() {
        // Flip to the back.

        if (!mIsBackVisible) {
            mSetRightOut.setTarget(cardFront);
            mSetLeftIn.setTarget(cardBack);

            mSetRightOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    cardFront.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            mSetRightOut.start();
            mSetLeftIn.start();

            mIsBackVisible = true;
        } else {
            cardFront.setVisibility(View.VISIBLE);
            mSetRightOut.setTarget(cardBack);
            mSetLeftIn.setTarget(cardFront);

            // Without removing it, the listener added on the forward flip would hide cardFront
            // again at the end of this reverse flip.
            mSetRightOut.removeAllListeners();
            mSetRightOut.start();
            mSetLeftIn.start();

            mIsBackVisible = false;
        }


    }

    /**
     * The picked number becomes the duration count; the dialog id and the minimum-duration
     * argument are not used here.
     */
    @Override
    public void onReturnNumber(NumberPickerDialogFragment fragment, int returnNumber, int id, int newMinimumDuration) {
        finishPlanSelection(returnNumber);
    }

    /**
     * Effective date comes from the chosen year, month and day. Expiry adds durationNumber in the
     * unit matching the plan: days for fixed contracts, years for yearly plans and months
     * otherwise, while one-off plans get -1. For example, picking 3 on a monthly plan passes 3
     * with Calendar.MONTH.
     */
    public void finishPlanSelection(int durationNumber) {
        Intent intent = new Intent();

        int year = selectedDate.get(Calendar.YEAR);
        int month = selectedDate.get(Calendar.MONTH);
        int day = selectedDate.get(Calendar.DAY_OF_MONTH);

        //Set the plan effective date
        selectedPlan.setEffectiveDate(AppUtil.getPlanStartTimeStamp(getContext(), year, month, day));
        //Set the plan expiry date
        if (selectedPlan.hasFixedContractDuration()) {
            selectedPlan.setExpiryDate(AppUtil.getPlanEndTimeStamp(getContext(), year, month, day, durationNumber, Calendar.DAY_OF_YEAR));
        } else if (selectedPlan.isOneOffPlan()) {
            selectedPlan.setExpiryDate(-1);
        } else if (selectedPlan.isYearlyPlan()) {
            selectedPlan.setExpiryDate(AppUtil.getPlanEndTimeStamp(getContext(), year, month, day, durationNumber, Calendar.YEAR));
        } else {
            selectedPlan.setExpiryDate(AppUtil.getPlanEndTimeStamp(getContext(), year, month, day, durationNumber, Calendar.MONTH));
        }

        intent.putExtra("plan", selectedPlan);

        // When the activity is embedded in a parent activity, the result is set on the parent
        // instead.
        if (getActivity().getParent() == null) {
            getActivity().setResult(Activity.RESULT_OK, intent);
        } else {
            getActivity().getParent().setResult(Activity.RESULT_OK, intent);
        }
        getActivity().finish();
    }

    /**
     * Returns "No end date" for 0, "1 Month" for 1, "5 Months" for 5 and an empty string for
     * negative input.
     */
    public static String getWhenMonthlyString(Context context, int durationNumber) {
        String monthString = "";
        if (durationNumber == 0) {
            monthString = "No end date";
        } else if (durationNumber >= DURATION_INTERVAL) {
            if (durationNumber == DURATION_INTERVAL) {
                monthString = durationNumber + " Month";
            } else {
                monthString = durationNumber + " Months";
            }
        }

        return monthString;
    }

    /**
     * Same rules with years: 0 gives "No end date", 1 gives "1 Year", 3 gives "3 Years" and a
     * negative input gives an empty string.
     */
    public static String getWhenYearlyString(Context context, int durationNumber) {
        String monthString = "";
        if (durationNumber == 0) {
            monthString = "No end date";
        } else if (durationNumber >= DURATION_INTERVAL) {
            if (durationNumber == DURATION_INTERVAL) {
                monthString = durationNumber + " Year";
            } else {
                monthString = durationNumber + " Years";
            }
        }

        return monthString;
    }
}
