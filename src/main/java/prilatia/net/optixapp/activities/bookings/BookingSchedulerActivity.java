/*
 * Lets the user pick a day and a time range for a room booking, then validate it or book it
 * straight away. A view model built from the launch extras or saved state does the loading and
 * booking work and reports back through the BookingSchedulerLifecycle.View methods. Those
 * callbacks set up the date strip, fill the scheduler fragment with available slots, and show
 * dialogs, warnings and errors. selectedStartTime and selectedEndTime (Unix seconds) are the
 * shared state. saveSelectedTime, changeSelectedDate and the past-start dialog rewrite them, and
 * the buttons then pass them to the view model.
 */
package prilatia.net.optixapp.activities.bookings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.bookings.comfirmation.RoomBookingConfirmationActivity;
import prilatia.net.optixapp.adapters.DateAdapter;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.bookings.model.BookingCosts;
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod;
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException;
import prilatia.net.optixapp.dataModels.BookingInfo;
import prilatia.net.optixapp.dataModels.Invoice;
import prilatia.net.optixapp.dataModels.OperationHour;
import prilatia.net.optixapp.dataModels.SchedulerItemInfo;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import prilatia.net.optixapp.fragments.FullsizeMessageFragment;
import prilatia.net.optixapp.fragments.SchedulerFragment;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.teams.TeamRepository;
import prilatia.net.optixapp.utilities.ApiErrorDialogButton;
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.venue.VenueRepository;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;
import prilatia.net.optixapp.widgets.DoneButtonLayout;
import prilatia.net.optixapp.widgets.WarningMessageLayout;

/**
 * Acts as the scheduler fragment's callback for selection changes and as the view that the view
 * model drives.
 */
public class BookingSchedulerActivity extends GenericActivity implements SchedulerFragment.SchedulerFragmentCallback,
        BookingSchedulerLifecycle.View {

    /**
     * Tags the room details launch so onActivityResult only handles results coming back from that
     * screen.
     */
    private static final int ROOM_DETAILS_REQUEST_CODE = 1002;

    private FullsizeMessageFragment fullsizeMessage;

    @Inject BookingsRepository bookingsRepository;
    @Inject VenueRepository venueRepository;
    @Inject PrilatiaApplication app;
    @Inject TeamRepository teamRepository;
    @Inject PlansRepository plansRepository;

    /**
     * Created in onCreate and detached in onDestroy, so it only calls back into this activity
     * between those two points.
     */
    BookingSchedulerLifecycle.ViewModel viewModel;
    private SchedulerFragment scheduler;
    private DoneButtonLayout nextLayout;

    /**
     * The selected time of booking in Unix Time.
     */
    public int selectedStartTime = 0;
    /**
     * End of the chosen range in Unix seconds, kept in step with selectedStartTime by every method
     * that moves the start.
     */
    public int selectedEndTime = 0;

    /**
     * Launch extras that default to -1 when absent; the slot filter only runs when both are
     * positive.
     */
    int enableSlotsFromStartTime;
    int enableSlotsToEndTime;

    /**
     * Set while an error dialog is up, so the focus regained after the dialog closes does not
     * reapply the scheduler layout; the next focus gain clears it.
     */
    boolean skipReloadOnNextFocus = false;

    private RelativeLayout contentViewLayout;

    private ArrayList<SchedulerItemInfo> scheduleItems;

    /**
     * Replaced by initiateScheduler; a maximum of 0 means there is no upper limit in
     * selectionDidChange.
     */
    protected int minimumBookingInMinutes = 15;
    protected int maximumBookingInMinutes = 0;
    protected boolean availableAllday = false;

    /**
     * Set by onBookingCreated and read once the loading animation ends, to choose between the
     * booking's own screen and the bookings list.
     */
    private BookingInfo confirmedBookingInfo;

    private int favWsId;

    /**
     * The booking spec id is the only extra here; the view model reads it from these extras in
     * onCreate.
     */
    public static Intent getStartingIntent(Context ctx, int booking_spec_id) {
        Intent i = new Intent(ctx, BookingSchedulerActivity.class);
        i.putExtra(RoomListingActivity.Companion.getEXTRA_BOOKING_SPEC_ID(), booking_spec_id);
        return i;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking_scheduler);
        PrilatiaApplication.appComponent(this).inject(this);

        // On recreation the saved bundle wins; on a fresh start the launch extras seed the view
        // model.
        Bundle vmState = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        viewModel = new BookingSchedulerViewModel(vmState, app,
                bookingsRepository, venueRepository, teamRepository, plansRepository);

        // Always read from the launch intent, not from saved state, so they stay the same across
        // recreation.
        enableSlotsFromStartTime = getIntent().getIntExtra("enableSlotsFromStartTime", -1);
        enableSlotsToEndTime = getIntent().getIntExtra("enableSlotsToEndTime", -1);

        contentViewLayout = findViewById(R.id.contentViewLayout);

        nextLayout = findViewById(R.id.next_button);
        // Both buttons first fold the scheduler's current start and duration into the stored
        // seconds; "More options" only validates, "Book Now" creates the booking.
        nextLayout.setSecondaryButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveSelectedTime();
                viewModel.validateRoomBooking(selectedStartTime, selectedEndTime);
            }
        });
        nextLayout.showSecondaryButton();
        nextLayout.setPrimaryButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveSelectedTime();
                viewModel.createRoomBooking(selectedStartTime, selectedEndTime);
            }
        });
        nextLayout.setPrimaryActionButtonText("Book Now");
        nextLayout.setSecondaryActionButtonText("More options");

        // Create the scheduler view.
        scheduler = SchedulerFragment.instance(0);
        // The scheduler is added into contentViewLayout, the same container that
        // showSchedulerWarning hides.
        getSupportFragmentManager().beginTransaction().add(R.id.contentViewLayout, scheduler).commit();

        // Attached last, so the buttons and scheduler fragment already exist when the view model
        // starts calling back.
        viewModel.onViewAttached(this);
    }

    @Override public void initiateScheduler(final String workspace_name,
                                            final int startTime, final int endTime,
                                            int minimumBookingInMinutes, int maximumBookingInMinutes,
                                            boolean availableAllDay) {

        // Store the booking data.
        this.selectedStartTime = startTime;
        this.selectedEndTime = endTime;
        this.minimumBookingInMinutes = minimumBookingInMinutes;
        this.maximumBookingInMinutes = maximumBookingInMinutes;
        this.availableAllday = availableAllDay;

        // Be sure to reset this here!
        scheduleItems = new ArrayList<>();

        fullsizeMessage = (FullsizeMessageFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fullsize_message_fragment);
        // Kept hidden until showSchedulerWarning reveals it.
        fullsizeMessage.getView().setVisibility(View.GONE);

        setupDefaultToolbar(workspace_name);

        // Setup the horizontal date list.
        RecyclerView recyclerView = findViewById(R.id.calendarRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(mLayoutManager);

        ArrayList<Date> dates = new ArrayList<>();

        // Builds 365 consecutive days in the venue time zone: today plus 364 more, one step of
        // DAY_OF_YEAR each.
        Calendar calendar = AppUtil.getCalendarInstance(viewModel.getTimeZone());
        dates.add(calendar.getTime());
        for (int i = 1; i < 365; i++) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            dates.add(calendar.getTime());
        }

        if (dates.size() > 0) {
            DateAdapter dateAdapter =
                    new DateAdapter(this, viewModel.getTimeZone(),
                            dates, new Date((long) selectedStartTime * 1000));

            recyclerView.setAdapter(dateAdapter);
            dateAdapter.callback = new DateAdapter.DateAdapterCallback() {
                @Override public void dateSelected(Date date) {
                    changeSelectedDate(date);
                }
            };

            // Scrolls the strip to the selected day; a negative index skips the scroll.
            int idx = dateAdapter.getSelectedStartTimeIndex();
            if (idx >= 0) {
                recyclerView.smoothScrollToPosition(idx);
            }
        }
    }

    @Override public void showWorkspaceDetail(final Workspace workspace) {
        // The result is matched by ROOM_DETAILS_REQUEST_CODE in onActivityResult.
        OptixNavUtils.Bookings.openRoomDetails(this, workspace.wsId, ROOM_DETAILS_REQUEST_CODE);
    }

    @Override public void onInitializationError(Throwable error) {

        // An expired booking spec returns the user to home with a message; any other start-up
        // error just closes this screen.
        if (error instanceof BookingSpecExpiredException) {
            Toast.makeText(this,
                    getString(R.string.bookincPlanner_spec_expired_description),
                    Toast.LENGTH_LONG).show();
            OptixNavUtils.navigateBackToHomeAndClearTop(this);
        } else {
            finish();
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the focus is regained after an error dialog, the flag is consumed and nothing else
        // happens.
        if (hasFocus && skipReloadOnNextFocus) {
            skipReloadOnNextFocus = false;
        } else if (hasFocus) {
            // Make the scheduler view fill its parent.
            RelativeLayout.LayoutParams fillParentLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

            // The fragment's view may not exist yet on an early focus change, so the layout params
            // are only applied once it does.
            if (scheduler.getView() != null)
                scheduler.getView().setLayoutParams(fillParentLayoutParams);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // A start time of 0 means initiateScheduler has not run yet, so there is nothing to
        // reload.
        if (selectedStartTime > 0) {
            viewModel.loadScheduleForWorkspace(selectedStartTime);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        viewModel.onViewDetached();
    }

    protected void changeSelectedDate(Date date) {
        // Start of the selected day in seconds.
        int offset = (int)(AppUtil.getCalendarInstance(
                getApplicationContext(),
                (int) (date.getTime() / 1000), 0,
                viewModel.getTimeZone()).getTimeInMillis() / 1000);

        Calendar initialBooking = AppUtil.getCalendarInstance(
                getApplicationContext(), selectedStartTime, 0,
                viewModel.getTimeZone());
        long startOfDay = initialBooking.getTimeInMillis() / 1000;

        // Keep the selected time of day and duration on the newly selected day.
        selectedStartTime = offset + (scheduler.getStartTimeMinutes() * 60);
        selectedEndTime = selectedStartTime + (scheduler.getDurationMinutes() * 60);
        // With no duration, the end is pushed 900 seconds past the start so the range is never
        // empty.
        if (scheduler.getDurationMinutes() == 0) {
            // Add 15 min.
            selectedEndTime += TimeUnit.MINUTES.toSeconds(15);
        }

        // The view model's stored start is updated before the reload so both use the new day.
        viewModel.changeWorkspaceScheduleStartTime(selectedStartTime);
        viewModel.loadScheduleForWorkspace(selectedStartTime);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_booking_scheduler, menu);
        // Forces every inflated item into the action bar rather than the overflow menu.
        for (int i=0; i<menu.size(); i++)
            menu.getItem(i).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_button_room_details) {
            // Stores the current selection before leaving, so the same range is reloaded on
            // return.
            saveSelectedTime();
            viewModel.onWorkspaceDetailClicked();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful room details result carrying fav_wsid is relayed, becoming this
        // activity's own result for its caller.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ROOM_DETAILS_REQUEST_CODE) {
                if (data.hasExtra("fav_wsid")) {
                    favWsId = data.getIntExtra("fav_wsid", -1);

                    Intent intent = new Intent();
                    intent.putExtra("fav_wsid", favWsId);

                    setResult(Activity.RESULT_OK, intent);
                }
            }
        }
    }

    /**
     * Keeps the calendar date of selectedStartTime in the venue zone and replaces the hour and
     * minute with the scheduler's start. Example: 570 minutes gives 9 and 30.
     */
    protected void saveSelectedTime() {
        int mins = scheduler.getStartTimeMinutes();
        Calendar c = AppUtil.getCalendarInstance(viewModel.getTimeZone());
        c.setTimeInMillis((long) selectedStartTime * 1000);
        int newHours = mins / 60;
        int newMinutes = mins % 60;
        c.set(Calendar.HOUR_OF_DAY, newHours);
        c.set(Calendar.MINUTE, newMinutes);

        // Absolute timeslot.
        selectedStartTime = (int)(c.getTimeInMillis() / 1000);
        // The end is the new start plus the scheduler's duration converted to seconds.
        selectedEndTime = (int)(c.getTimeInMillis() / 1000) + (scheduler.getDurationMinutes() * 60);
    }

    /**
     * Checks run in order: minimum length, then maximum (only when positive), then availability.
     * Example: with a 30-minute minimum, a 600–615 selection lasts 15 minutes and is rejected with
     * the minimum message.
     */
    @Override public void selectionDidChange(int minutesStart, int minutesEnd, boolean valid) {
        // Set up front because every branch that shows a description shows an error.
        nextLayout.setDescriptionColour(ContextCompat.getColor(this, R.color.alert_red));

        int bookingMinutes = minutesEnd - minutesStart;
        if (bookingMinutes < minimumBookingInMinutes) {
            nextLayout.enableButtons(false, true);
            nextLayout.enableDescription(true);
            String message = getString(
                    R.string.activitybookingscheduleractivity_minBookingTimeNeeded);
            nextLayout.setDescriptionText(String.format(message,
                    AppUtil.durationLongString(this,
                            minimumBookingInMinutes)));
        } else if (maximumBookingInMinutes > 0 && bookingMinutes > maximumBookingInMinutes) {
            nextLayout.enableButtons(false, true);
            nextLayout.enableDescription(true);
            String message = getString(
                    R.string.activitybookingscheduleractivity_maxBookingTimeNeeded);
            nextLayout.setDescriptionText(String.format(message,
                    AppUtil.durationLongString(this,
                            maximumBookingInMinutes)));
        } else {
            if (valid) {
                nextLayout.enableButtons(true, true);
                nextLayout.enableDescription(false);
            } else {
                nextLayout.enableButtons(false, true);
                nextLayout.enableDescription(true);
                String message = getString(
                        R.string.activitybookingscheduleractivity_timeNotAvail);
                nextLayout.setDescriptionText(message);
            }
        }
    }

    /**
     * Removes slots lying wholly inside the window given by the launching screen, and only when
     * the selected day is that window's day.
     */
    private void filterOutParentSpecifiedEnabledSlots(ArrayList<SchedulerItemInfo> scheduleItems, TimeZone mTimeZone) {

        if (enableSlotsFromStartTime > 0 && enableSlotsToEndTime > 0) {

            // Convert timestamps to day minutes of the day...
            int enabledFromMinutes = AppUtil.getDayMinutes(this, selectedStartTime);

            Calendar currentDate = AppUtil.getCalendarInstance(getApplicationContext(), selectedStartTime, 0, mTimeZone);
            Calendar parentSpecifiedDate = AppUtil.getCalendarInstance(getApplicationContext(), enableSlotsFromStartTime, 0, mTimeZone);
            // Both calendars come from the same helper call as the start-of-day value in
            // changeSelectedDate, so equal times mean the same day.
            if (currentDate.getTimeInMillis() == parentSpecifiedDate.getTimeInMillis()) {

                int fromDayMinutes = AppUtil.getDayMinutes(this, enableSlotsFromStartTime, mTimeZone);
                // The end uses the hour-0-as-24 variant, so a window ending at midnight compares
                // against the end of the day rather than 0.
                int endDayMinutes = AppUtil.getDayMinutesWithHour0As24(this, enableSlotsToEndTime, mTimeZone);

                for (int i = 0; i < scheduleItems.size(); i++) {
                    SchedulerItemInfo schedulerItemInfo = scheduleItems.get(i);
                    if (schedulerItemInfo.startTimeMinutes >= fromDayMinutes && schedulerItemInfo.endTimeMinutes <= endDayMinutes) {
                        scheduleItems.remove(i);
                        // Steps back after a removal so the element that moved into index i is
                        // checked too.
                        i--;
                    }
                }
            }
        }
    }

    @Override public void showRefreshing(boolean refreshing, boolean animated) {
        if (refreshing) {
            showLoadingScreen(animated);
        } else {
            hideLoadingScreen(animated);
        }
    }

    @Override public void onRoomBookingValidated(int specId) {
        Intent intent = new Intent(this, RoomBookingConfirmationActivity.class);
        intent.putExtra(RoomListingActivity.Companion.getEXTRA_BOOKING_SPEC_ID(), specId);
        startActivity(intent);
    }

    @Override public void showAvailableTimeSlotsForBooking(int netStartMinutes, int netEndMinutes,
                                                           TimeZone venueTimezone, List<SchedulerItemInfo> availableTimeSlots) {
        // Copies the list so the filtering below does not alter the list passed in.
        scheduleItems = new ArrayList<>(availableTimeSlots);
        filterOutParentSpecifiedEnabledSlots(scheduleItems, venueTimezone);

        scheduler.getView().setVisibility(View.VISIBLE);

        int selectedWeekDay = AppUtil.getDayOfWeek(this, selectedStartTime);
        // Opening and closing minutes come from the selected venue location's hours for the
        // weekday of the chosen start.
        OperationHour operationHour = VenueLocation.getSelectedVenueLocation(this)
                .operationHours.get(selectedWeekDay);
        int selectedStartTimeMinutes = AppUtil.getDayMinutes(this, selectedStartTime, venueTimezone);
        int selectedEndTimeMinutes = AppUtil.getDayMinutesWithHour0As24(this, selectedEndTime, venueTimezone);

        // Example: with opening at 480 and a 540 start, a net start of 480 turns this on; all-day
        // spaces compare against 0 and 1440 instead.
        boolean showPreviousSchedule =
                (netStartMinutes == (availableAllday ? 0 : operationHour.openingAtDayMinutes))
                        && netStartMinutes <= selectedStartTimeMinutes;
        boolean showAfterSchedule =
                (netEndMinutes == (availableAllday ? 1440 : operationHour.closingAtDayMinutes))
                        && netEndMinutes >= selectedEndTimeMinutes;

        // The scheduler never gets a minimum below 15 minutes, even if the booking allows less.
        int minBookingMinutes = Math.max(15, minimumBookingInMinutes);

        scheduler.setup(netStartMinutes, netEndMinutes,
                selectedStartTimeMinutes, selectedEndTimeMinutes,
                showPreviousSchedule, showAfterSchedule, scheduleItems,
                minBookingMinutes, maximumBookingInMinutes, this);
    }

    @Override
    public void showCreateBookingDialog(
            final int startTime,
            final int endTime,
            final BookingCosts cost,
            BookingPaymentMethod paymentMethod) {

        // Without a first cost entry or a payment method no dialog can be built, so the spinner is
        // just stopped.
        if (cost.first() == null || paymentMethod == null) {
            showRefreshing(false, false);
            return;
        }

        // Organisation invoices are described as "team"; every other type is described as
        // "personal".
        String billingMethod = paymentMethod.getInvoiceType() == Invoice.Type.INVOICE_TYPE_ORGANIZATION ? "team" : "personal";
        // The total is shown with two decimals after the venue's currency symbol, for example 12.5
        // becomes 12.50.
        String message = String.format("This booking will cost %s%.2f and it will be added to your %s invoice",
                APIVenueService.venue.currencySymbol,
                cost.first().getTotal(),
                billingMethod);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
        .setPositiveButton("Book", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Only the Book button goes on to create the booking; Cancel and dismissal both
                // stop the spinner.
                viewModel.createBooking(startTime, endTime, cost);
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                showRefreshing(false, false);
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                showRefreshing(false, false);
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override public void showSchedulerWarning(WarningMessageLayout.MessageType messageType) {
        // The warning replaces the whole scheduler area until hideSchedulerWarning restores it.
        contentViewLayout.setVisibility(View.GONE);
        fullsizeMessage.getView().setVisibility(View.VISIBLE);
        fullsizeMessage.setType(messageType);
    }

    @Override public void hideSchedulerWarning() {
        contentViewLayout.setVisibility(View.VISIBLE);
        fullsizeMessage.getView().setVisibility(View.GONE);
    }

    @Override public void onBookingValidationError(Throwable error) {
        showFailedDialogMessage(error, null);
    }

    @Override public void showAvailabilityError(Throwable error) {
        showFailedDialogMessage(error, getString(R.string.errorSchedulerGetAvailability));
    }


    /**
     * Pulls the code, message and detail out of an ApiRequestException; any other error leaves
     * code -1 and null text.
     */
    private void showFailedDialogMessage(Throwable error, String title) {

        String message = null, detail = null;
        int code = -1;

        if (error instanceof ApiRequestException) {
            ApiRequestException apiException = (ApiRequestException) error;
            code = apiException.code;
            message = apiException.message;
            detail = apiException.detail;
        }

        ApiErrorDialogButton retryButton = new ApiErrorDialogButton(getString(R.string.apiError_Retry), new Runnable() {
            @Override public void run() {
                showLoadingScreen(true);
                viewModel.validateRoomBooking(selectedStartTime, selectedEndTime);
            }
        });

        // See if user is trying to move slot too far in the past.
        skipReloadOnNextFocus = true;
        // Matches the server's past-start detail text, ignoring case, to offer a rebooking instead
        // of a plain error.
        if (detail != null && detail.equalsIgnoreCase("Start time must be in the future")) {

            // Keeps the same length starting 15 minutes before now. Example: now 1000000 and a
            // 3600-second range give 999100 to 1002700.
            int newStartSeconds = AppUtil.getCurrentTimeInterval() - (60 * 15);
            int newEndSeconds = selectedEndTime - selectedStartTime + newStartSeconds;

            String todayMessage = "Would you like to book from " + AppUtil.timeString(this, AppUtil.getDayMinutes(this, newStartSeconds)) +
                    " to " + AppUtil.timeString(this, AppUtil.getDayMinutes(this, newEndSeconds)) + " instead.";

            ApiErrorDialogButton okButton = new ApiErrorDialogButton(getString(R.string.apiError_OK), new Runnable() {
                @Override public void run() {
                    showLoadingScreen(true);

                    // Update the selected booking to the current time.
                    selectedStartTime = newStartSeconds;
                    selectedEndTime = newEndSeconds;
                    viewModel.validateRoomBooking(selectedStartTime, selectedEndTime);
                }
            });

            // Declining leaves the current selection as it is.
            ApiErrorDialogButton cnButton = new ApiErrorDialogButton(getString(R.string.apiError_No), new Runnable() {
                @Override public void run() {
                    // Do nothing.
                }
            });
            new ApiErrorDialogUtil(this, code, "You are trying to book from past.",
                    todayMessage, title, okButton, cnButton, null);

        } else {
            // For any other error, Retry validates the same stored range again.
            new ApiErrorDialogUtil(this, code, message, detail, title, null, null, retryButton);
        }
    }

    @Override public void onBookingCreated(BookingInfo info) {
        // Only stored here; navigation waits for the loading animation to finish.
        confirmedBookingInfo = info;
    }

    @Override
    protected void loadingScreenAnimationCompleted() {
        // Once the animation ends, home is brought to the top with the room listing filter reset,
        // then either the new booking or the bookings list opens over it.
        super.loadingScreenAnimationCompleted(true);

        // Clear the back stack down to HomeActivity.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(RoomListingActivity.Companion.getRESET_ROOM_LISTING_FILTER_ON_RESUME_INTENT_NAME(), true);
        startActivity(intent);
        if (confirmedBookingInfo != null) {
            OptixNavUtils.Bookings.showBooking(this, confirmedBookingInfo, Workspace.BOOKING_TYPE_ROOM);
        } else {
            OptixNavUtils.Bookings.showMyBookings(this, Workspace.BOOKING_TYPE_ROOM);
        }
    }


}
