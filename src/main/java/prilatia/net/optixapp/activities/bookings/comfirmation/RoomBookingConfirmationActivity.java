/*
 * Shows the last step of booking a room: the booking's date and time, location, title, notes,
 * invitees, repeat rule, cost plan and total, with a confirm button that asks the view model to
 * create the booking. The view model is built in onCreate from the launching intent and the
 * injected repositories, and it calls back through the View methods here to draw the screen,
 * report validation, show the loading state, report errors and hand over the created booking.
 * Picking invitees, a plan or a repeat rule opens another activity, and onActivityResult feeds
 * each result back into the view model, most of them followed by a fresh validateBooking call.
 * Title and notes come back from a text dialog through onReturnText, told apart by a numeric field
 * tag. When the loading animation ends, the home screen is restarted and the new booking, or the
 * bookings list, is opened on top of it.
 */
package prilatia.net.optixapp.activities.bookings.comfirmation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.flexbox.FlexboxLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.bookings.PlanSelectionActivity;
import prilatia.net.optixapp.activities.bookings.RecurrenceConflictBottomFragment;
import prilatia.net.optixapp.activities.bookings.RecurrenceSelectionActivity;
import prilatia.net.optixapp.activities.bookings.RoomListingActivity;
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem;
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItemType;
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactViewFactory;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.bookings.BookingCostUtil;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.bookings.adapter.BookingCostAdapterWithIcon;
import prilatia.net.optixapp.bookings.adapter.BookingCostCell;
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod;
import prilatia.net.optixapp.bookings.model.BookingRecurrence;
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException;
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency;
import prilatia.net.optixapp.bookings.model.ResourceAvailability;
import prilatia.net.optixapp.dataModels.BookingCost;
import prilatia.net.optixapp.dataModels.BookingInfo;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment;
import prilatia.net.optixapp.utilities.ApiErrorDialogButton;
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.venue.VenueRepository;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;
import prilatia.net.optixapp.widgets.DoneButtonLayout;

public class RoomBookingConfirmationActivity
        extends GenericActivity
        implements RoomBookingConfirmationLifeCycle.View,
        TextInputDialogFragment.TextInputDialogInterface {

    public static final String PLAN_SELECTION = "plan_selection";


    private RoomBookingConfirmationLifeCycle.ViewModel viewModel;
    private ListView bookingCostListView;
    /**
     * Stays false unless the meeting switch in setupSkypeBusinessRow is shown; its listener then
     * keeps this field in step with the switch, and confirmButtonPressed passes it on.
     */
    private boolean createSkypeMeeting = false;
    private DoneButtonLayout confirmButton;
    /**
     * Set by onBookingCreated and read once the loading animation ends, to pick between the
     * booking detail screen and the bookings list.
     */
    private BookingInfo confirmedBookingInfo;
    @Inject BookingsRepository bookingsRepository;
    @Inject VenueRepository venueRepository;

    private TextView inviteesTextView;
    private ContactViewFactory contactViewFactory;
    /**
     * Request codes for startActivityForResult; onActivityResult routes on them, so they must stay
     * distinct from each other and from
     * RecurrenceSelectionActivity.RECURRENCE_SELECTION_REQUEST_CODE.
     */
    private static final int INVITEES_REQUEST_CODE = 2002;
    public static final int PLAN_SELECTION_RESULT_CODE = 2003;
    private TextView titleTextView, notesTextView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With ADJUST_NOTHING the window is neither resized nor panned when the soft keyboard
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.activity_room_booking_confirmation);

        // Injection has to run before the view model is built, because the two repositories are
        // passed into its constructor and would still be null otherwise.
        PrilatiaApplication.appComponent(this).inject(this);

        viewModel = new RoomBookingConfirmationViewModel(getIntent(),
                        bookingsRepository, venueRepository);
        // From here on the view model can call back into this activity through the View methods.
        viewModel.onViewAttached(this);

        Toolbar myToolbar = findViewById(R.id.termsToolbar);
        if (myToolbar != null) {
            // getSupportActionBar only returns the toolbar-backed bar after setSupportActionBar,
            // which is why these calls sit inside the null check.
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching after super releases the view model's hold on this activity once it is
        // destroyed.
        viewModel.onViewDetached();
    }

    @Override
    public void buildLayout() {
        // onActivityResult uses this factory to draw invitee chips, so the layout has to be built
        // before an invitee result can be handled.
        contactViewFactory = new ContactViewFactory(this);

        final ViewGroup headerLayout = findViewById(R.id.booking_confirmation_booking_detail_section_header);
        final TextView section_title_textview = headerLayout.findViewById(R.id.titleTextView);
        section_title_textview.setText(getString(R.string.activityRoomBookingConfirmation_booking_details));
        headerLayout.findViewById(R.id.sectionTopBorder).setVisibility(View.GONE);

        setupTitleRow();
        setupNotesRow();
        setupDateTimeRow(viewModel.getBookingConfirmationInfo());
        setupSkypeBusinessRow();
        // Null conflicts hide the conflicts row for now; onBookingValidated redraws this row with
        // the view model's conflict list.
        setupRecurringBookingRow(
                viewModel.getResource(),
                viewModel.getBookingRecurrence(),
                null);

        final ViewGroup costHeaderLayout = findViewById(R.id.booking_confirmation_cost_section_header);
        final TextView cost_section_title_textview = costHeaderLayout.findViewById(R.id.titleTextView);
        cost_section_title_textview.setText(getString(R.string.activityRoomBookingConfirmation_cost_plan));

        bookingCostListView = findViewById(R.id.booking_confirmation_cost_list_view);
        // Any row in the cost list opens plan selection, whatever position was tapped.
        bookingCostListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                planSelectionButtonClicked();
            }
        });

        confirmButton = findViewById(R.id.booking_confirmation_book_button);
        confirmButton.setPrimaryButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmButtonPressed();
            }
        });
        // Held in a field because removeAllViews in onActivityResult also strips this placeholder,
        // and it is added back when no invitee is left.
        inviteesTextView = findViewById(R.id.booking_confirmation_add_invitees_text);

        // Called last, since it needs bookingCostListView and confirmButton already assigned
        // above.
        onBookingValidated();
    }

    private void confirmButtonPressed() {
        // Disabling both buttons blocks a second submit while the request runs; they are enabled
        // again by the Cancel action in showError or when the loading animation completes.
        confirmButton.enableButtons(false, false);
        viewModel.createRoomBooking(createSkypeMeeting);
        // The event is logged when the button is pressed, before the outcome is known, and again
        // on each Retry.
        analytics()
                .trackEvent("book_space",
                        Collections.singletonMap("space_type", "room"));
    }

    private void onClick_bookingTitle () {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any open dialog under the same "dialog" tag is removed first, so only one text dialog is
        // on screen; addToBackStack lets Back pop it.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // field tag 0 identifies the booking title in onReturnText
        TextInputDialogFragment.newInstance(
                "Add a title",
                "",
                viewModel.getBookingTitle(),
                0,
                InputType.TYPE_CLASS_TEXT,
                true,
                false,
                true).show(ft, "dialog");

    }

    private void onClick_bookingNotes () {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // field tag 1 identifies the booking notes in onReturnText
        TextInputDialogFragment.newInstance(
                "Add meeting notes",
                "",
                viewModel.getBookingNotes(),
                1,
                InputType.TYPE_CLASS_TEXT,
                true,
                false,
                true).show(ft, "dialog");
    }

    /**
     * Opens the invitee search with the current invitees preselected and the signed-in user
     * excluded, so users cannot invite themselves.
     */
    public void onClick_addInvitees(View view) {

        final Intent intent;
        intent = new Intent(this, SearchInviteesActivity.class);
        intent.putExtra("SELECTED_CONTACTS",
                viewModel.getCurrentInvitees().toArray(new ContactItem[viewModel.getCurrentInvitees().size()]));
        ArrayList<ContactItem> excludeList = new ArrayList<>();
        final User authenticatedUser = APIAuthService.getAuthenticatedUser(this);
        // The signed-in user is rebuilt as a contact from first name, last name and email so the
        // search screen can match and exclude that entry.
        ContactItem authUser = new ContactItem();
        authUser.type = ContactItemType.PRILATIA_CONTACTS;
        authUser.firstname = authenticatedUser.firstname;
        authUser.lastname = authenticatedUser.lastname;
        authUser.emailAddress = authenticatedUser.email;
        excludeList.add(authUser);
        intent.putExtra("EXCLUDE_CONTACTS",
                excludeList.toArray(new ContactItem[excludeList.size()]));
        this.startActivityForResult(intent, INVITEES_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INVITEES_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // SearchInviteesActivity returned the selected contacts
                final FlexboxLayout inviteesFlexboxLayout = findViewById(R.id.invitees_flexbox);
                // Arrays.asList wraps the returned array in a fixed-size list; Collections.reverse
                // only swaps elements, so it works on it.
                final List<Parcelable> newSelectedContacts =
                        Arrays.asList(data.getParcelableArrayExtra("SELECTED_CONTACTS"));
                // Clearing the chips, the placeholder and the view model's list means the result
                // replaces the old selection and never merges with it.
                inviteesFlexboxLayout.removeAllViews();
                inviteesFlexboxLayout.refreshDrawableState();
                viewModel.clearCurrentInvitees();
                // Reversing and then inserting each chip at index 0 keeps the chips in the order
                // they were returned: for A, B, C the loop adds C, then B in front, then A in
                // front, giving A, B, C. The view model, though, receives them as C, B, A.
                Collections.reverse(newSelectedContacts);
                for (Parcelable p : newSelectedContacts) {
                    final ContactItem contactItem = (ContactItem) p;
                    viewModel.addToCurrentInvitees(contactItem);
                    final View view = contactViewFactory.createView(contactItem);
                    // Chips are drawn disabled, so they are only shown here; changing the list
                    // goes back through the search screen.
                    view.setEnabled(false);
                    inviteesFlexboxLayout.addView(view, 0);
                }
                // Zero children means the returned selection was empty, so the placeholder text is
                // shown again.
                if (inviteesFlexboxLayout.getChildCount() == 0) {
                    inviteesFlexboxLayout.addView(inviteesTextView, 0);
                }
            }
        } else if (requestCode == PLAN_SELECTION_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK){
                // The selected plan is wrapped as a payment method, the booking is checked again
                // for that method, and the total shown on the button is refreshed from the current
                // cost info.
                BookingPaymentMethod method = BookingPaymentMethod
                        .of(PlanSelectionActivity.getSelectedPlan(data));
                viewModel.setSelectedPaymentMethod(method);
                viewModel.validateBooking();
                setupPaymentTotalRow(viewModel.getBookingConfirmationInfo());
            }
        } else if (requestCode == RecurrenceSelectionActivity.RECURRENCE_SELECTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK){
                // The recurrence row is not redrawn here; onBookingValidated does that with the
                // new rule and its conflicts.
                BookingRecurrence bookingRecurrence = data.getParcelableExtra("bookingRecurrence");
                viewModel.setBookingRecurrence(bookingRecurrence);
                viewModel.validateBooking();
            }
        }
        // super runs for every request code, after this class has handled the ones it knows.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the cost list, total and repeat rows from the view model's current state;
     * buildLayout also calls it once to draw the first state.
     */
    @Override
    public void onBookingValidated() {
        // A new adapter is built on each call, so the list always shows the latest cost info and
        // the plan and invoice type now selected.
        final BookingCostAdapterWithIcon bookingCostAdapterWithIcon = new BookingCostAdapterWithIcon(this,
                viewModel.getBookingConfirmationInfo(),
                viewModel.getSelectedBookingPaymentMethod().getPlan(),
                viewModel.getSelectedBookingPaymentMethod().getInvoiceType());
        bookingCostListView.setAdapter(bookingCostAdapterWithIcon);
        if (BookingCostUtil.hideBookingCostAdapter(this)) {
            findViewById(R.id.booking_confirmation_cost_section_layout).setVisibility(View.GONE);
        }

        setupPaymentTotalRow(viewModel.getBookingConfirmationInfo());
        // Without a plan and with a zero total there is nothing to pay or choose, so the cost
        // section is hidden too.
        if (viewModel.getSelectedBookingPaymentMethod().getPlan() == null && viewModel.getBookingConfirmationInfo().getTotal()==0){
            findViewById(R.id.booking_confirmation_cost_section_layout).setVisibility(View.GONE);
        }

        setupRecurringBookingRow(
                viewModel.getResource(),
                viewModel.getBookingRecurrence(),
                viewModel.getBookingRecurrenceConflicts());
    }

    private void setupTitleRow() {

        final View titleRow = findViewById(R.id.booking_confirmation_title_row);

        ImageView titleRowIconImageView = titleRow.findViewById(R.id.iconImageView);
        titleRowIconImageView.setBackgroundResource(R.drawable.ic_title);

        TextView titleRowTitleTextView = titleRow.findViewById(R.id.titleTextView);
        titleRowTitleTextView.setText(R.string.activityRoomBookingConfirmation_booking_title);

        // Kept in a field so onReturnText can swap the hint text for the entered title.
        this.titleTextView = titleRow.findViewById(R.id.subtitleTextView);
        titleTextView.setText(R.string.activityRoomBookingConfirmation_booking_title_subtitle);

        titleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick_bookingTitle();
            }
        });
    }

    private void setupNotesRow() {

        final View titleRow = findViewById(R.id.booking_confirmation_notes_row);

        ImageView titleRowIconImageView = titleRow.findViewById(R.id.iconImageView);
        titleRowIconImageView.setBackgroundResource(R.drawable.ic_notes);

        TextView titleRowTitleTextView = titleRow.findViewById(R.id.titleTextView);
        titleRowTitleTextView.setText(R.string.activityRoomBookingConfirmation_booking_notes);

        // Kept in a field so onReturnText can swap the hint text for the entered notes.
        this.notesTextView =  titleRow.findViewById(R.id.subtitleTextView);
        notesTextView.setText(R.string.activityRoomBookingConfirmation_booking_notes_subtitle);

        titleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick_bookingNotes();
            }
        });
    }

    /**
     * Filled in by showLocationInfo, not by buildLayout, so the location row shows whatever venue
     * location the view model passes in.
     */
    private void setupLocationRow(VenueLocation venueLocation) {

        final View locationRow = findViewById(R.id.booking_confirmation_location_row);

        ImageView locationRowIconImageView = locationRow.findViewById(R.id.iconImageView);
        locationRowIconImageView.setBackgroundResource(R.drawable.ic_company);

        TextView locationRowTitleTextView = locationRow.findViewById(R.id.titleTextView);
        locationRowTitleTextView.setText(R.string.activityRoomBookingConfirmation_booking_location);

        TextView locationRowSubtitleTextView = locationRow.findViewById(R.id.subtitleTextView);
        locationRowSubtitleTextView.setText(venueLocation.name);
    }

    private void setupDateTimeRow(BookingCost bookingCost) {

        final View dateTimeRow = findViewById(R.id.booking_confirmation_datetime_row);

        ImageView dateTimeRowIconImageView = dateTimeRow.findViewById(R.id.iconImageView);
        dateTimeRowIconImageView.setBackgroundResource(R.drawable.ic_clock);

        // The date is formatted in the venue's time zone, so the day shown matches the venue and
        // not the device.
        Date date = AppUtil.getDate(this, bookingCost.getCheckinTimestamp());
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        format.setTimeZone(AppUtil.getVenueTimezone(this.getApplicationContext()));
        String bookingDate = format.format(date);

        TextView dateTimeRowTitleTextView = dateTimeRow.findViewById(R.id.titleTextView);
        dateTimeRowTitleTextView.setText(bookingDate);

        // The duration is read in whole minutes and narrowed to int for getBookingDuration.
        String timeSubtitle = getBookingDuration(bookingCost.getCheckinTimestamp(), (int) bookingCost.durationAs(TimeUnit.MINUTES));

        TextView dateTimeRowSubtitleTextView = dateTimeRow.findViewById(R.id.subtitleTextView);
        dateTimeRowSubtitleTextView.setText(timeSubtitle);

        dateTimeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date row has no picker of its own; tapping it goes back up to the parent
                // activity.
                OptixNavUtils.navigateUpToParentActivity(RoomBookingConfirmationActivity.this);
            }
        });
    }

    private void setupRecurringBookingRow(ResourceAvailability availability, BookingRecurrence bookingRecurrence, List<Integer> conflicts) {
        final View recurringRow = findViewById(R.id.booking_confirmation_recurring_row);
        final View conflictsRow = findViewById(R.id.booking_confirmation_recurring_conflict_row);
        // A null flag counts as disabled, so both the repeat row and the conflicts row stay hidden
        // unless the resource explicitly allows recurring bookings.
        if (availability == null || availability.getEnableRecurringBookings() == null || !availability.getEnableRecurringBookings()) {
            recurringRow.setVisibility(View.GONE);
            conflictsRow.setVisibility(View.GONE);
        } else {

            ImageView recurringRowIconImageView = recurringRow.findViewById(R.id.iconImageView);
            recurringRowIconImageView.setBackgroundResource(R.drawable.ic_repeat);

            // A null rule and a NEVER frequency both show "Does not repeat".
            if (bookingRecurrence != null && bookingRecurrence.getFreq() != RecurrenceFrequency.NEVER) {
                TextView recurringTextView = recurringRow.findViewById(R.id.titleTextView);
                recurringTextView.setText(bookingRecurrence.getDescription());
            } else {
                TextView recurringTextView = recurringRow.findViewById(R.id.titleTextView);
                recurringTextView.setText("Does not repeat");
            }

            recurringRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The booking spec id identifies the booking being set up; the chosen rule
                    // comes back in onActivityResult under the RECURRENCE_SELECTION_REQUEST_CODE.
                    RecurrenceSelectionActivity.start(RoomBookingConfirmationActivity.this, RecurrenceSelectionActivity.RECURRENCE_SELECTION_REQUEST_CODE, viewModel.getBookingSpecId());
                }
            });



            ImageView conflictRowIconImageView = conflictsRow.findViewById(R.id.iconImageView);
            conflictRowIconImageView.setBackgroundResource(R.drawable.ic_repeat_not);

            // A null or empty list hides the conflicts row and its count badge.
            if (conflicts==null || conflicts.size() == 0) {
                conflictsRow.setVisibility(View.GONE);
                TextView noConflictsTextView = conflictsRow.findViewById(R.id.titleTextView);
                noConflictsTextView.setText("No conflicts");
                TextView unreadCountTextView = conflictsRow.findViewById(R.id.unreadCountTextView);
                unreadCountTextView.setVisibility(View.GONE);
            } else {
                conflictsRow.setVisibility(View.VISIBLE);
                TextView conflictTextView = conflictsRow.findViewById(R.id.titleTextView);
                conflictTextView.setText("See conflicts");

                TextView unreadCountTextView = conflictsRow.findViewById(R.id.unreadCountTextView);
                unreadCountTextView.setVisibility(View.VISIBLE);
                // The badge caps at "50+": 51 conflicts show "50+", while exactly 50 show "50".
                if (conflicts.size() > 50) {
                    TextView unreadCountTVIn = conflictsRow.findViewById(R.id.unreadCountTextView);
                    unreadCountTVIn.setText("50+");
                } else {
                    TextView unreadCountTVIn = conflictsRow.findViewById(R.id.unreadCountTextView);
                    unreadCountTVIn.setText("" + conflicts.size());
                }

            }

            // The listener is set even when the row is hidden; it opens a bottom sheet listing the
            // conflicts captured here.
            conflictsRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RecurrenceConflictBottomFragment.newInstance(conflicts)
                            .show(getSupportFragmentManager(), "dialog_fragment");
                }
            });
        }

    }

    private void setupPaymentTotalRow(BookingCost bookingCost) {
        // BookingCostCell.showTotalRow decides whether a total is shown at all; if not, the
        // button's description line is turned off and nothing else changes.
        if (!BookingCostCell.showTotalRow(this, bookingCost)) {
            confirmButton.enableDescription(false);
            return;
        }
        confirmButton.enableDescription(true);
        // The total is formatted with the currency symbol of the venue held statically in
        // APIVenueService.venue.
        this.confirmButton.setSpannableText(this, "Total ", AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, bookingCost.getTotal()));
    }

    private void setupSkypeBusinessRow() {
        // The meeting switch is shown only when a venue is loaded and has skypeBusiness set;
        // otherwise the row keeps its layout visibility and createSkypeMeeting stays false.
        if(APIVenueService.venue != null && APIVenueService.venue.skypeBusiness){
            View skypeMeetingRow = findViewById(R.id.booking_confirmation_skype_meeting_switch);
            skypeMeetingRow.setVisibility(View.VISIBLE);

            ImageView mainImageView = skypeMeetingRow.findViewById(R.id.mainImageView);
            mainImageView.setBackgroundResource(R.drawable.asset_skype);
            mainImageView.setColorFilter(null);

            TextView headingTextView = skypeMeetingRow.findViewById(R.id.titleTextView);
            headingTextView.setText(getString(R.string.activityRoomBookingConfirmation_skype_meeting_subtitle));

            SwitchCompat switchButton = skypeMeetingRow.findViewById(R.id.switchButton);

            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    createSkypeMeeting = isChecked;
                }
            });
            // The listener is attached first so that checking the switch here also sets
            // createSkypeMeeting to true; the meeting option starts on.
            switchButton.setChecked(true);
        }
    }

    /**
     * The end time is the start value from AppUtil.getDayMinutes plus the duration: a start of 540
     * with 90 minutes gives 630, and both go through AppUtil.timeString to form "start - end".
     */
    private String getBookingDuration(int checkinTime, int durationMin) {
        final int checkinMinute = AppUtil.getDayMinutes(this, checkinTime);
        final String startTime = AppUtil.timeString(this, checkinMinute);
        final String endTime = AppUtil.timeString(this, checkinMinute + durationMin);
        return startTime + " - " + endTime;
    }

    @Override
    public void onReturnText(TextInputDialogFragment dialogFragment, int fieldTag, String text) {
        // Tag 0 is the title and tag 1 the notes, matching the tags passed in onClick_bookingTitle
        // and onClick_bookingNotes; any other tag is ignored.
        if (fieldTag == 0) {
            viewModel.setBookingTitle(text);
            // Empty text is still saved to the view model, but the row falls back to its hint text
            // so it never looks blank.
            if (text.isEmpty()) {
                titleTextView.setText(R.string.activityRoomBookingConfirmation_booking_title_subtitle);
            } else {
                titleTextView.setText(viewModel.getBookingTitle());
            }
        } else if (fieldTag == 1) {
            viewModel.setBookingNotes(text);
            if (text.isEmpty()) {
                notesTextView.setText(R.string.activityRoomBookingConfirmation_booking_notes_subtitle);
            } else {
                notesTextView.setText(viewModel.getBookingNotes());
            }
        }
    }

    @Override
    public void showRefreshing(boolean isRefreshing, boolean animate) {
        if (isRefreshing) {
            showLoadingScreen(animate);
        } else {
            hideLoadingScreen(animate);
        }
    }

    @Override
    public void showError(Throwable throwable) {
        // An expired booking spec cannot be retried, so the user is told, sent back to home and
        // this screen is finished; the return skips the error dialog.
        final boolean isSpecExpired = (throwable instanceof BookingSpecExpiredException);
        if (isSpecExpired) {
            Toast.makeText(this,
                    getString(R.string.bookincPlanner_spec_expired_description),
                    Toast.LENGTH_LONG).show();
            OptixNavUtils.navigateBackToHomeAndClearTop(this);
            finish();
            return;
        }

        // Cancel only re-enables the buttons that confirmButtonPressed disabled, leaving the
        // filled-in booking as it is.
        ApiErrorDialogButton cancelButton = new ApiErrorDialogButton(getString(R.string.apiError_Cancel), new Runnable() {
            @Override
            public void run() {
                confirmButton.enableButtons(true, false);
            }
        });

        // Retry submits again through confirmButtonPressed, using the current state of
        // createSkypeMeeting.
        ApiErrorDialogButton retryButton = new ApiErrorDialogButton(getString(R.string.apiError_Retry), new Runnable() {
            @Override
            public void run() {
                confirmButtonPressed();
            }
        });

        final String errorDescription;
        // Errors that are not ApiRequestException reach the dialog with code -1 and empty error
        // code and detail, so only the generic failure text describes them.
        int code = -1;
        String errorCode = "";
        String detail = "";
        if (throwable instanceof ApiRequestException) {
            final ApiRequestException apiRequestException = (ApiRequestException) throwable;
            code = apiRequestException.code;
            errorCode = apiRequestException.getErrorMessage();
            detail = apiRequestException.detail;
        }

        errorDescription = getString(R.string.activityRoomBookingConfirmation_failCreateBooking);
        // The dialog is shown by constructing ApiErrorDialogUtil; its reference is not kept.
        new ApiErrorDialogUtil(this, code, errorCode, detail, errorDescription, null, cancelButton, retryButton);
    }

    @Override
    public void onBookingCreated(BookingInfo bookingInfo) {
        // Only stored here; the screen changes when loadingScreenAnimationCompleted runs.
        this.confirmedBookingInfo = bookingInfo;
    }

    @Override
    public void showScreenTitle(String screenTitle) {
        Toolbar myToolbar = findViewById(R.id.termsToolbar);
        myToolbar.setTitle(screenTitle);
    }

    @Override
    public void showLocationInfo(VenueLocation venueLocation) {
        setupLocationRow(venueLocation);
    }

    private void planSelectionButtonClicked() {
        PlanSelectionActivity.start(
                this, PLAN_SELECTION_RESULT_CODE, viewModel.getBookingSpecId(), viewModel.getSelectedBookingPaymentMethod().getPlan());
    }

    @Override protected void loadingScreenAnimationCompleted() {
        // The home screen is started first with CLEAR_TOP and a flag asking the room listing to
        // reset its filters, then the booking detail or bookings list is opened on top of it.
        super.loadingScreenAnimationCompleted(true);

        final Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(RoomListingActivity.Companion.getRESET_ROOM_LISTING_FILTER_ON_RESUME_INTENT_NAME(), true);
        confirmButton.enableButtons(true, false);
        startActivity(intent);

        // A non-null booking from onBookingCreated opens its own detail screen; otherwise the room
        // bookings list is opened.
        if (confirmedBookingInfo != null) {
            OptixNavUtils.Bookings.showBooking(this, confirmedBookingInfo, Workspace.BOOKING_TYPE_ROOM);
        } else {
            OptixNavUtils.Bookings.showMyBookings(this, Workspace.BOOKING_TYPE_ROOM);
        }
    }
}
