/*
 * Screen for editing an existing booking: it shows the date and time, optional recurrence, title,
 * notes and invitees, lets the user change them, and then saves, cancels or ends the booking. The
 * activity is the view for a BookingEditViewModel that onCreate builds from the launching intent
 * and the injected repositories. The view model is attached once the fixed rows are set up and
 * detached in onDestroy. Edits made in child screens come back through onActivityResult, keyed by
 * request code, and are written into the view model before the affected row is redrawn. Invitee
 * changes are tracked in four participant lists held by the activity and merged into the view
 * model's current participants. The save button starts disabled and is enabled by text entry, a
 * changed time or a changed invitee list.
 */
package prilatia.net.optixapp.activities.bookings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.activities.bookings.comfirmation.SearchInviteesActivity;
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem;
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItemType;
import prilatia.net.optixapp.adapters.BookingInviteesAdapter;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.bookings.model.BookingRecurrence;
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency;
import prilatia.net.optixapp.dataModels.BookingInfo;
import prilatia.net.optixapp.dataModels.Participant;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment;
import prilatia.net.optixapp.utilities.ApiErrorDialogButton;
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.Dialogs;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.TimeSource;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * Implements BookingEditLifecycle.View for the view model, TextInputDialogInterface to receive
 * title and notes text, and EditBookingEvent so the invitees adapter can report a removed
 * participant through ParticpantSelected.
 */
public class BookingEditActivity extends GenericActivity implements
        BookingEditLifecycle.View,
        TextInputDialogFragment.TextInputDialogInterface,
        BookingInviteesAdapter.EditBookingEvent {

    /**
     * Assigned in onCreate from the launching intent. Every row reads booking data through it, so
     * no setup code may run before that assignment.
     */
    BookingEditLifecycle.ViewModel viewModel;
    /**
     * Request codes tell apart results in onActivityResult. The recurrence picker uses
     * RecurrenceSelectionActivity.RECURRENCE_SELECTION_REQUEST_CODE.
     */
    private final static int INVITEES_REQUEST_CODE = 2002;
    /**
     * Used by openBookingScheduler. onActivityResult reads selectedStartTime and selectedEndTime
     * from the result that comes back under this code.
     */
    private final static int SCHEDULER_REQUEST_CODE = 2003;

    /**
     * The four injected fields are filled by the application component in onCreate before the view
     * model is built, because all four are passed to its constructor.
     */
    @Inject
    BookingsRepository bookingsRepository;
    @Inject
    VenueRepository venueRepository;
    @Inject
    PrilatiaApplication app;
    @Inject
    TimeSource timeSource;

    private Button saveButton;
    private Button cancelButton;
    private BookingInviteesAdapter inviteesAdapter;
    private TextView titleTextView;
    private TextView notesTextView;
    /**
     * Contacts picked in the invitee search that are not yet on the booking. They are appended to
     * the rebuilt participant list, and they are sent back to the search as SELECTED_CONTACTS so
     * it reopens with them already chosen.
     */
    private ArrayList<Participant> newParticipants = new ArrayList<Participant>();
    /**
     * Picked contacts that were not on the booking when picked. When the list is rebuilt, booking
     * participants that match one of these are left out so the same person is not listed twice.
     */
    private ArrayList<Participant> addedParticipants = new ArrayList<Participant>();
    /**
     * Participants of the booking that the user removed. They are left out of EXCLUDE_CONTACTS so
     * they can be picked again, and a later pick takes them back out of this list.
     */
    private ArrayList<Participant> removedParticipants = new ArrayList<Participant>();
    /**
     * Copy of the booking's participants taken when invitee editing is set up. After an invitee
     * search, the rebuilt list is compared with it to decide whether the save button should light
     * up.
     */
    private ArrayList<Participant> originalParticipants = new ArrayList<Participant>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard from resizing or panning the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.activity_room_booking_edit);
        // Injection must run before the view model is built, because the injected fields are
        // passed to its constructor.
        PrilatiaApplication.appComponent(this).inject(this);
        viewModel = new BookingEditViewModel(getIntent(), app, timeSource, bookingsRepository, venueRepository);
        // The view model found no booking in the intent. The screen closes at once, because every
        // step below dereferences the booking info.
        if (viewModel.getBookingInfo() == null) {
            finish();
            return;
        }
        // The toolbar shows the workspace name as its title and uses a close icon in place of the
        // up arrow.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_dark);
            toolbar.setTitle(viewModel.getBookingInfo().getWsName());
        }

        ViewGroup section = findViewById(R.id.booking_confirmation_booking_detail_section_header);
        final TextView titleTV = section.findViewById(R.id.titleTextView);
        titleTV.setText(getString(R.string.activityRoomBookingConfirmation_booking_details));
        View view = section.findViewById(R.id.sectionTopBorder);
        // The booking details header is the first section, so its top border is hidden.
        view.setVisibility(View.GONE);

        setupDateTimeRow();

        // No conflicts are known at creation, so this call hides the conflict row. Later calls
        // from outside this class can pass a conflict list.
        setupRecurringBookingRow(viewModel.getBookingInfo().getRecurringBookingEnabled(),
                viewModel.getBookingRecurrence(), null);

        // Captured once. Both the label of the cancel button and its click check compare against
        // this creation time, not against the time of the click.
        final int currentTime = timeSource.currentTimeSeconds();
        saveButton = findViewById(R.id.room_booking_edit_save_button);
        // The button starts dimmed and disabled until some edit enables it.
        enableSaveButton(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The totals are compared after currency formatting, so a change too small to show
                // in the formatted amount does not prompt. For example, with an old total of 10.00
                // and a validated total of 12.50, the dialog reads "from 10.00 to 12.50" with the
                // venue's currency symbol in front of each amount. If the view model has no
                // validated cost yet, the booking is saved with no prompt.
                if ((viewModel.getNewValidatedCost() != null) &&
                        !TextUtils.equals(AppUtil.formatCurrency(viewModel.getBookingInfo().getCostTotal()),
                                AppUtil.formatCurrency(viewModel.getNewValidatedCost().getTotal()))) {
                    String message = "Total booking cost will change from " + AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, viewModel.getBookingInfo().getCostTotal()) + " to " + AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, viewModel.getNewValidatedCost().getTotal()) + ".";
                    Dialogs.DialogCreator dialogCreator = new Dialogs.DialogCreator(BookingEditActivity.this);
                    dialogCreator.alert("Are you sure?", message);
                    // Choosing No only closes the dialog and leaves the booking unsaved.
                    dialogCreator.withNegative("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    dialogCreator.withPositive("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveBooking();
                        }
                    });
                    dialogCreator.show();
                } else {
                    saveBooking();
                }
            }
        });

        cancelButton = findViewById(R.id.room_booking_edit_cancel_button);
        // Once check-in lies before the captured time, the booking has started, so the button
        // offers to end it rather than cancel it. For example, with check-in at 1000 and a
        // creation time of 1200, the label is end booking.
        if (viewModel.getBookingInfo().getCheckinTime() < currentTime)
            cancelButton.setText(getText(R.string.activityBookingDetailActivity_end_booking));
        else
            cancelButton.setText(getText(R.string.activityBookingDetailActivity_cancel_booking));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If checkout is at or before the captured time, the booking is over and only the
                // already-ended dialog is shown. Otherwise the confirmation dialog decides between
                // cancel and end wording.
                if (viewModel.getBookingInfo().getCheckoutTime() <= currentTime)
                    showBookingAlreadyEndedDialog();
                else
                    showConfirmationDialog();
            }
        });
        // The view model is attached last, so every row and button it may update already exists.
        viewModel.onViewAttached(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching after super.onDestroy keeps the view model from holding this activity once it
        // is destroyed.
        viewModel.onViewDetached();
    }

    /**
     * Save entry point, used by the save button directly or after the cost-change dialog.
     */
    public void saveBooking() {
        // The end time is checked again at save time, because the booking may have finished while
        // the screen was open. In that case nothing is sent and the ended dialog closes the
        // screen.
        if (viewModel.getBookingInfo().getCheckoutTime() <= timeSource.currentTimeSeconds()) {
            showBookingAlreadyEndedDialog();
            return;
        } else {
            // The loading screen stays up until the view model reports back.
            // loadingScreenAnimationCompleted then decides where to navigate.
            showLoadingScreen(true);
        }
        viewModel.updateRoomBooking();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Re-attaches the view before any result is handled, so the view model holds this activity
        // as its view when the calls below reach it.
        viewModel.onViewAttached(this);
        if (requestCode == INVITEES_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Each removed contact is turned into a Participant and passed through
                // removeParticipantAndCache. That drops it from the added and new lists and, if it
                // was on the booking, records it in removedParticipants.
                Parcelable[] parcelable = returnedIntent.getParcelableArrayExtra("REMOVED_CONTACTS");
                for (Parcelable p : parcelable) {
                    ContactItem contact = (ContactItem) p;
                    Participant item = new Participant(contact.getUserId());
                    item.imageThumbPath = contact.getImagePath();
                    item.firstname = contact.getFirstname();
                    item.lastname = contact.getLastname();
                    item.email = contact.getEmailAddress();
                    item.invitationStatus = Participant.InvitationStatus.NEW;
                    removeParticipantAndCache(item, true);
                }
                // The selected contacts are processed second, so a contact that appears in both
                // arrays ends up re-selected.
                parcelable = returnedIntent.getParcelableArrayExtra("SELECTED_CONTACTS");
                for (Parcelable p : parcelable) {
                    ContactItem contact = (ContactItem) p;
                    Participant item = new Participant(contact.getUserId());
                    item.imageThumbPath = contact.getImagePath();
                    item.firstname = contact.getFirstname();
                    item.lastname = contact.getLastname();
                    item.email = contact.getEmailAddress();
                    item.invitationStatus = Participant.InvitationStatus.NEW;
                    // A contact that was removed earlier and is picked again comes out of
                    // removedParticipants. It is listed as new only if the booking's own list
                    // lacks it or is null.
                    if (null != removedParticipants) {
                        Participant existingParticpant = viewModel.getParticipantInParticipantArray(removedParticipants, item);
                        if (existingParticpant != null) {
                            viewModel.removeParticipantIfExistsInArrayList(removedParticipants, item);
                            if ((viewModel.getBookingInfo().getParticipants() == null) ||
                                    (viewModel.getParticipantInParticipantArray(viewModel.getBookingInfo().getParticipants(), item) == null) ) {
                                if (!newParticipants.contains(item)) {
                                    newParticipants.add(item);
                                }
                            }
                        }
                    }
                    // A contact goes into addedParticipants only when it is not there already, the
                    // booking has a participant list, and that list does not contain it. In that
                    // path the inner checks pass, so it is also appended to newParticipants unless
                    // an equal object is already there. A contact already on the booking changes
                    // none of the lists.
                    if (null != addedParticipants) {
                        Participant existingParticpant = viewModel.getParticipantInParticipantArray(addedParticipants, item);
                        if ((existingParticpant == null) && (viewModel.getBookingInfo().getParticipants() != null)){
                            if (viewModel.getParticipantInParticipantArray(viewModel.getBookingInfo().getParticipants(), item) == null){
                                addedParticipants.add(item);
                                if (viewModel.getBookingInfo().getParticipants() != null) {
                                    if ((viewModel.getParticipantInParticipantArray(viewModel.getBookingInfo().getParticipants(), item) == null) ||
                                            (viewModel.getParticipantInParticipantArray(addedParticipants, item) != null)) {
                                        if (!newParticipants.contains(item)) {
                                            newParticipants.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The displayed list is rebuilt as the booking's participants minus those matching
                // addedParticipants, followed by newParticipants. For example, with booking
                // participants A and B and a newly picked C, the result is A, B, C.
                ArrayList<Participant> newUpdatedParticipants = new ArrayList<>();

                for (Participant participant: viewModel.getBookingInfo().getParticipants()){
                    if ((addedParticipants != null && viewModel.getParticipantInParticipantArray(addedParticipants, participant) == null)) {
                        newUpdatedParticipants.add(participant);
                    }
                }
                newUpdatedParticipants.addAll(newParticipants);
                if (null != saveButton) {
                    // This check only ever turns the button on. If it is already enabled, an
                    // invitee change that restores the original list leaves it enabled.
                    // List.equals compares element by element in order.
                    if (!saveButton.isEnabled()) {
                        enableSaveButton(!newUpdatedParticipants.equals(originalParticipants));
                    }
                }
                viewModel.setCurrentParticipants(newUpdatedParticipants);
                inviteesAdapter.updateParticipants(viewModel.getCurrentParticipants());
            }
        } else if (requestCode == SCHEDULER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // If the result lacks an extra, the previous choice is kept. That is the earlier
                // scheduler selection if there is one, otherwise the booking's stored time.
                if (null == viewModel.getNewSelectedStartTime()) {
                    viewModel.setNewSelectedStartTime(returnedIntent.getIntExtra("selectedStartTime",
                            viewModel.getBookingInfo().getCheckinTime()));
                } else {
                    viewModel.setNewSelectedStartTime(returnedIntent.getIntExtra("selectedStartTime",
                            viewModel.getNewSelectedStartTime()));
                }
                if (null == viewModel.getNewSelectedEndTime()) {
                    viewModel.setNewSelectedEndTime(returnedIntent.getIntExtra("selectedEndTime",
                            viewModel.getBookingInfo().getCheckoutTime()));
                } else {
                    viewModel.setNewSelectedEndTime(returnedIntent.getIntExtra("selectedEndTime",
                            viewModel.getNewSelectedEndTime()));
                }
                // Validation runs before the row is redrawn, so the view model can price the new
                // times. The save button is enabled only when the start or end differs from the
                // stored booking, and this path never disables it.
                validateBooking();
                if ((viewModel.getNewSelectedStartTime() != viewModel.getBookingInfo().getCheckinTime()) ||
                        (viewModel.getNewSelectedEndTime() != viewModel.getBookingInfo().getCheckoutTime())) {
                    enableSaveButton(true);
                }

                ViewGroup section = findViewById(R.id.room_booking_edit_datetime_row);
                TextView titleTV = section.findViewById(R.id.titleTextView);
                TextView subTV = section.findViewById(R.id.subtitleTextView);

                // The same formatting as setupDateTimeRow, applied to the newly selected times
                // instead of the stored ones.
                String checkinDateString = AppUtil.dateStringMMMD_YYYY(this, viewModel.getNewSelectedStartTime(), viewModel.getTimeZone());
                String checkinTimeString = AppUtil.timeString(this, AppUtil.getDayMinutes(this, viewModel.getNewSelectedStartTime(), viewModel.getTimeZone()));
                String checkoutTimeString = AppUtil.timeString(this, AppUtil.getDayMinutesWithHour0As24(this, viewModel.getNewSelectedEndTime(), viewModel.getTimeZone()));

                titleTV.setText(checkinDateString);
                subTV.setText(checkinTimeString + " - " + checkoutTimeString);
            }
        } else if (requestCode == RecurrenceSelectionActivity.RECURRENCE_SELECTION_REQUEST_CODE
                && resultCode == RESULT_OK) {
            // The picked recurrence replaces the view model's one and is validated. The recurrence
            // row itself is not redrawn in this method.
            BookingRecurrence bookingRecurrence = returnedIntent.getParcelableExtra("bookingRecurrence");
            viewModel.setBookingRecurrence(bookingRecurrence);
            viewModel.validateBooking();
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Shows or hides the title row. When shown, tapping it opens the title input dialog.
     */
    public void enableTitleEditing(boolean enabled) {
        View section = findViewById(R.id.booking_confirmation_title_row);

        if (enabled == false) {
            section.setVisibility(View.GONE);
            return;
        }
        ImageView icon = section.findViewById(R.id.iconImageView);
        icon.setBackgroundResource(R.drawable.ic_title);

        TextView labelTV = section.findViewById(R.id.titleTextView);
        labelTV.setText(R.string.activityRoomBookingConfirmation_booking_title);
        titleTextView = section.findViewById(R.id.subtitleTextView);
        titleTextView.setText(R.string.activityRoomBookingConfirmation_booking_title_subtitle);
        // The watcher is attached before the booking's title is set below. Any non-empty text set
        // after this point passes through onTextChanged with a non-zero count and enables the save
        // button, if the button exists.
        titleTextView.addTextChangedListener(textWatcher);
        section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_bookingTitle();
            }
        });
        if (viewModel.getBookingInfo() == null) {
            return;
        }
        // An empty or missing title shows the placeholder subtitle instead.
        if ((viewModel.getBookingTitle() == null) || viewModel.getBookingTitle().isEmpty()) {
            titleTextView.setText(R.string.activityRoomBookingConfirmation_booking_title_subtitle);
        } else {
            titleTextView.setText(viewModel.getBookingTitle());
        }
    }

    /**
     * Shows or hides the invitees section. Hiding it also hides the spacer and the bottom border
     * of the date and time row, which would otherwise close an empty area.
     */
    public void enableParticipantsEditing(boolean enabled) {
        ViewGroup section = findViewById(R.id.room_booking_edit_invitees_section_row);
        if (enabled == false) {
            section.setVisibility(View.GONE);
            findViewById(R.id.room_booking_edit_invitees_space).setVisibility(View.GONE);
            View datetime_section = findViewById(R.id.room_booking_edit_datetime_row);
            datetime_section.findViewById(R.id.sectionBottomBorder).setVisibility(View.GONE);
            return;
        }

        View padding = section.findViewById(R.id.sectionTopPadding);
        padding.setVisibility(View.VISIBLE);

        TextView labelTV = section.findViewById(R.id.titleTextView);
        labelTV.setText(getString(R.string.booking_edit_header));

        ImageView icon = section.findViewById(R.id.iconImageView);
        icon.setBackgroundResource(R.drawable.ic_invitees);
        section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search screen receives the contacts picked so far as SELECTED_CONTACTS. It
                // receives as EXCLUDE_CONTACTS every booking participant that has not been
                // removed, so current invitees cannot be picked again.
                Intent intent = new Intent(view.getContext(), SearchInviteesActivity.class);
                intent.removeExtra("SELECTED_CONTACTS");
                ArrayList<ContactItem> chosenContacts = new ArrayList<>();
                ArrayList<ContactItem> existingContacts = new ArrayList<>();
                for (Participant item : newParticipants) {
                    ContactItem addedParticipant = new ContactItem();
                    addedParticipant.emailAddress = item.email;
                    addedParticipant.lastname = item.lastname;
                    addedParticipant.firstname = item.firstname;
                    addedParticipant.imagePath = item.imageThumbPath;
                    addedParticipant.phoneNumber = item.phone;
                    addedParticipant.userId = item.userId;
                    addedParticipant.type = ContactItemType.PRILATIA_CONTACTS;
                    chosenContacts.add(addedParticipant);
                }
                for (Participant item : viewModel.getBookingInfo().getParticipants()) {
                    if (viewModel.getParticipantInParticipantArray(removedParticipants, item) == null) {
                        ContactItem existingParticipant = new ContactItem();
                        existingParticipant.emailAddress = item.email;
                        existingParticipant.lastname = item.lastname;
                        existingParticipant.firstname = item.firstname;
                        existingParticipant.imagePath = item.imageThumbPath;
                        existingParticipant.phoneNumber = item.phone;
                        existingParticipant.userId = item.userId;
                        existingParticipant.type = ContactItemType.PRILATIA_CONTACTS;
                        existingContacts.add(existingParticipant);
                    }
                }
                intent.putExtra("SELECTED_CONTACTS", chosenContacts.toArray(new ContactItem[chosenContacts.size()]));
                intent.removeExtra("EXCLUDE_CONTACTS");
                intent.putExtra("EXCLUDE_CONTACTS", existingContacts.toArray(new ContactItem[existingContacts.size()]));
                startActivityForResult(intent, INVITEES_REQUEST_CODE);
            }
        });

        final ListView listView = findViewById(R.id.room_booking_edit_invitees_list_view);
        // The adapter starts from the booking's own participant list and calls back into this
        // activity when a participant is removed. Knowing the organizer's id lets it treat the
        // organizer's row apart from the others.
        inviteesAdapter = new BookingInviteesAdapter(this, this, viewModel.getBookingInfo().getParticipants());
        inviteesAdapter.setOrganizerUserId(viewModel.getBookingInfo().getUserId());
        // The snapshot is a copy, so removals made later on the booking's list do not change it.
        originalParticipants = new ArrayList<>(viewModel.getBookingInfo().getParticipants());
        listView.setAdapter(inviteesAdapter);
    }

    /**
     * Works like enableTitleEditing, but for the notes row, which also shows its padding and
     * bottom border. The same watcher enables saving when text is entered.
     */
    public void enableNotesEditing(boolean enabled) {
        View section = findViewById(R.id.booking_confirmation_notes_row);
        if (enabled == false) {
            section.setVisibility(View.GONE);
            return;
        }
        View padding = section.findViewById(R.id.sectionTopPadding);
        padding.setVisibility(View.VISIBLE);
        padding = section.findViewById(R.id.sectionBottomPadding);
        padding.setVisibility(View.VISIBLE);
        View bottomBorder = section.findViewById(R.id.sectionBottomBorder);
        bottomBorder.setVisibility(View.VISIBLE);

        ImageView icon = section.findViewById(R.id.iconImageView);
        icon.setBackgroundResource(R.drawable.ic_title);

        TextView labelTV = section.findViewById(R.id.titleTextView);
        labelTV.setText(R.string.activityRoomBookingConfirmation_booking_notes);
        notesTextView = section.findViewById(R.id.subtitleTextView);
        notesTextView.setText(R.string.activityRoomBookingConfirmation_booking_notes_subtitle);
        notesTextView.addTextChangedListener(textWatcher);
        section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_bookingNotes();
            }
        });
        if (viewModel.getBookingInfo() == null) {
            return;
        }
        if ((viewModel.getBookingNotes() == null) || viewModel.getBookingNotes().isEmpty()) {
            notesTextView.setText(R.string.activityRoomBookingConfirmation_booking_notes_subtitle);
        } else {
            notesTextView.setText(viewModel.getBookingNotes());
        }
    }

    /**
     * Fills the date and time row from the stored booking. The end time goes through
     * getDayMinutesWithHour0As24 while the start goes through getDayMinutes, the same pairing used
     * when the scheduler returns new times.
     */
    private void setupDateTimeRow() {
        ViewGroup section = findViewById(R.id.room_booking_edit_datetime_row);

        View bottomPadding = section.findViewById(R.id.sectionBottomPadding);
        bottomPadding.setVisibility(View.GONE);
        View bottomBorder = section.findViewById(R.id.sectionBottomBorder);
        bottomBorder.setVisibility(View.GONE);

        TextView line1 = section.findViewById(R.id.titleTextView);
        TextView line2 = section.findViewById(R.id.subtitleTextView);

        String checkinDateString = AppUtil.dateStringMMMD_YYYY(this, viewModel.getBookingInfo().getCheckinTime(), viewModel.getTimeZone());
        String checkinTimeString = AppUtil.timeString(this, AppUtil.getDayMinutes(this, viewModel.getBookingInfo().getCheckinTime(), viewModel.getTimeZone()));
        String checkoutTimeString = AppUtil.timeString(this, AppUtil.getDayMinutesWithHour0As24(this, viewModel.getBookingInfo().getCheckoutTime(), viewModel.getTimeZone()));

        line1.setText(checkinDateString);
        line2.setText(checkinTimeString + " - " + checkoutTimeString);

        ImageView icon = section.findViewById(R.id.iconImageView);
        icon.setBackgroundResource(R.drawable.ic_clock);

        section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is passed to the view model rather than opening the scheduler here.
                // openBookingScheduler is the method that launches it.
                viewModel.onEditBookingTimeClicked();
            }
        });
    }

    /**
     * Shows the recurrence row and the row counting recurrence conflicts.
     */
    public void setupRecurringBookingRow(boolean recurringEnabled,
                                          final BookingRecurrence bookingRecurrence,
                                          final List<Integer> conflicts) {
        final View recurringSectionView = findViewById(R.id.booking_confirmation_recurring_row);
        final View recurringConflictSectionView = findViewById(R.id.booking_confirmation_recurring_conflict_row);
        // Both rows are hidden unless recurrence is enabled, a recurrence other than NEVER is set,
        // and the view model reports that multiple bookings are being changed.
        if (!recurringEnabled || (bookingRecurrence == null) ||
                (bookingRecurrence.getFreq() == RecurrenceFrequency.NEVER) ||
                (!viewModel.getChangeMultipleBooking())) {
            recurringSectionView.setVisibility(View.GONE);
            recurringConflictSectionView.setVisibility(View.GONE);
            return;
        }

        View bottomPadding = recurringSectionView.findViewById(R.id.sectionBottomPadding);
        bottomPadding.setVisibility(View.GONE);
        View bottomBorder = recurringSectionView.findViewById(R.id.sectionBottomBorder);
        bottomBorder.setVisibility(View.GONE);

        ImageView icon = recurringSectionView.findViewById(R.id.iconImageView);
        icon.setBackgroundResource(R.drawable.ic_repeat);

        TextView line1 = recurringSectionView.findViewById(R.id.titleTextView);
        line1.setText(bookingRecurrence.getDescription());

        recurringSectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker's result returns with RECURRENCE_SELECTION_REQUEST_CODE and is
                // handled in onActivityResult.
                RecurrenceSelectionActivity.start(BookingEditActivity.this,
                        RecurrenceSelectionActivity.RECURRENCE_SELECTION_REQUEST_CODE,
                        viewModel.getBookingSpecId());
            }
        });

        icon = recurringConflictSectionView.findViewById(R.id.iconImageView);
        icon.setBackgroundResource(R.drawable.ic_repeat_not);
        bottomBorder = recurringConflictSectionView.findViewById(R.id.sectionBottomBorder);
        bottomBorder.setVisibility(View.GONE);

        // With no conflicts, the row is hidden but its labels are still reset, so a later call
        // that reveals it does not show stale text.
        if ((conflicts == null) || (conflicts.size() == 0)) {
            recurringConflictSectionView.setVisibility(View.GONE);
            TextView titleTV = recurringConflictSectionView.findViewById(R.id.titleTextView);
            titleTV.setText("No conflicts");
            TextView countTV = recurringConflictSectionView.findViewById(R.id.unreadCountTextView);
            countTV.setVisibility(View.GONE);
        } else {
            recurringConflictSectionView.setVisibility(View.VISIBLE);
            TextView titleTV = recurringConflictSectionView.findViewById(R.id.titleTextView);
            titleTV.setText("See conflicts");
            TextView countTV = recurringConflictSectionView.findViewById(R.id.unreadCountTextView);
            countTV.setVisibility(View.VISIBLE);
            // The badge is capped: 7 conflicts show "7", 50 show "50", and 51 or more show "50+".
            if (conflicts.size() > 50) {
                countTV = recurringConflictSectionView.findViewById(R.id.unreadCountTextView);
                countTV.setText("50+");
            } else {
                countTV = recurringConflictSectionView.findViewById(R.id.unreadCountTextView);
                countTV.setText("" + conflicts.size());
            }
        }

        recurringConflictSectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener keeps the conflicts list passed to this call, so the bottom sheet
                // lists the same conflicts the badge counted.
                RecurrenceConflictBottomFragment bookedBottomSheetDialog =
                        RecurrenceConflictBottomFragment.newInstance(conflicts);
                bookedBottomSheetDialog.show(getSupportFragmentManager(), "dialog_fragment");
            }
        });
    }

    /**
     * Any dialog already shown under the "dialog" tag is removed in the same transaction, so only
     * one input dialog is open. Adding to the back stack lets back close it.
     */
    private void onClick_bookingTitle() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment previous = getFragmentManager().findFragmentByTag("dialog");
        if (previous != null) {
            fragmentTransaction.remove(previous);
        }
        fragmentTransaction.addToBackStack(null);

        // The fourth argument, 0, is the id that onReturnText receives to recognise the title. The
        // current title is passed as the starting text.
        TextInputDialogFragment.newInstance(
                "Add a title", "", viewModel.getBookingTitle(), 0, 1,
                false, false, false).show(fragmentTransaction, "dialog");
    }

    private void onClick_bookingNotes() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment previous = getFragmentManager().findFragmentByTag("dialog");
        if (previous != null) {
            fragmentTransaction.remove(previous);
        }
        fragmentTransaction.addToBackStack(null);

        // The id 1 routes the returned text to the notes branch of onReturnText.
        TextInputDialogFragment.newInstance(
                "Add meeting notes", "", viewModel.getBookingNotes(), 1, 1,
                false, false, false).show(fragmentTransaction, "dialog");
    }

    /**
     * Opens the scheduler for a result under SCHEDULER_REQUEST_CODE, starting from the booking's
     * stored check-in and checkout.
     */
    public void openBookingScheduler(
            BookingInfo bookingInfo,
            Workspace workspace,
            int minimumStepSize,
            int capacity) {
        OptixNavUtils.Bookings.openScheduler(
                this, SCHEDULER_REQUEST_CODE,
                bookingInfo, workspace,
                minimumStepSize, capacity,
                bookingInfo.getCheckinTime(),
                bookingInfo.getCheckoutTime());
    }

    @Override
    public void onReturnText(TextInputDialogFragment tag, int fragmentID, String string) {

        if (fragmentID == 0) {
            viewModel.setBookingTitle(string);
            if (string.isEmpty()) {
                titleTextView.setText(R.string.activityRoomBookingConfirmation_booking_title_subtitle);
            } else {
                titleTextView.setText(string);
            }
        } else if (fragmentID == 1) {
            viewModel.setBookingNotes(string);
            if (string.isEmpty()) {
                notesTextView.setText(R.string.activityRoomBookingConfirmation_booking_notes_subtitle);
            } else {
                notesTextView.setText(string);
            }
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Only insertions enable saving. Typing or setText with new text gives count > 0, while a
        // pure deletion such as removing one character gives before 1 and count 0 and leaves the
        // button as it is.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count > 0) {
                if (saveButton != null) {
                    enableSaveButton(true);
                }
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns without effect before the save button has been looked up. A disabled button is drawn
     * at half opacity.
     */
    private void enableSaveButton(boolean enabled) {
        if (saveButton == null) {
            return;
        }
        saveButton.setEnabled(enabled);
        if (enabled) {
            saveButton.setAlpha(1.0f);
        } else {
            saveButton.setAlpha(0.5f);
        }
    }

    /**
     * Both the cancel and the end confirmations lead here. The bookings repository's
     * invalidateMemory runs before the view model cancels the booking.
     */
    private void confirmedCancelBooking() {
        bookingsRepository.invalidateMemory();
        viewModel.cancelRoomBooking();
    }

    /**
     * Pressing OK closes the screen, because an ended booking can no longer be edited.
     */
    @Override public void showBookingAlreadyEndedDialog() {
        Dialogs.DialogCreator dialogCreator = new Dialogs.DialogCreator(this);
        dialogCreator.alert(null, getString(R.string.errorEditBookingAlreadyEnded));
        dialogCreator.withOk(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialogCreator.show();
    }

    @Override
    public void enableButtons(boolean enabled) {
        saveButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }

    private void validateBooking() {
        viewModel.validateBooking();
    }

    private void showConfirmationDialog() {
        // The current time is read again here. A booking whose checkout has passed shows the ended
        // dialog. One that has not yet checked in gets cancel wording, and a running one gets end
        // wording. For example, with check-in 1000, checkout 2000 and now 1500, the dialog asks
        // "End booking?".
        if (viewModel.getBookingInfo().getCheckoutTime() < timeSource.currentTimeSeconds()) {
            showBookingAlreadyEndedDialog();
        } else {
            Dialogs.DialogCreator dialogCreator = new Dialogs.DialogCreator(BookingEditActivity.this);
            if (viewModel.getBookingInfo().getCheckinTime() > timeSource.currentTimeSeconds()) {
                dialogCreator.alert(null, "Cancel booking?");
                dialogCreator.withNegative("Don't cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                dialogCreator.withPositive("Cancel booking", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmedCancelBooking();
                    }
                });
            } else {
                dialogCreator.alert(null, "End booking?");
                dialogCreator.withNegative("Don't end", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                dialogCreator.withPositive("End booking", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmedCancelBooking();
                    }
                });
            }
            dialogCreator.show();
        }
    }

    @Override
    protected void loadingScreenAnimationCompleted() {
        super.loadingScreenAnimationCompleted(true);
        // After a save or cancel, the user is sent to the bookings list for this booking type. The
        // flags start a new task and clear the old one, so back does not return to this screen.
        // Any other trigger simply closes the screen.
        if ((viewModel.getActivityDismissionTriggeredBy().compareTo("save") == 0) ||
                (viewModel.getActivityDismissionTriggeredBy().compareTo("cancel") == 0)) {
            Intent intent = MyBookingsActivity.getStartingIntent(this, viewModel.getBookingInfo().getBookingType());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            cancelButton.setEnabled(true);
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public void ParticpantSelected(Participant participant) {
        // This runs before the booking's list is changed, because removeParticipantAndCache looks
        // the participant up in that list to record it in removedParticipants. Reversing the order
        // would lose the record.
        removeParticipantAndCache(participant, true);
        if (viewModel.getBookingInfo().getParticipants() != null) {
            viewModel.removeParticipantIfExistsInArrayList(viewModel.getBookingInfo().getParticipants(), participant);
            viewModel.removeParticipantIfExistsInArrayList(viewModel.getCurrentParticipants(), participant);
        }
    }

    /**
     * Drops the participant from the added and new lists. If it belongs to the booking and
     * displayMessage is true, it is remembered as removed. Both callers in this class pass true.
     * The save button is always enabled afterwards.
     */
    private void removeParticipantAndCache(Participant participant, boolean displayMessage) {
        if (null != addedParticipants) {
            Participant existingParticpant = viewModel.getParticipantInParticipantArray(addedParticipants, participant);
            if (existingParticpant != null) {
                viewModel.removeParticipantIfExistsInArrayList(addedParticipants, participant);
            }
        }
        if (null != newParticipants) {
            Participant existingParticpant = viewModel.getParticipantInParticipantArray(newParticipants, participant);
            if (existingParticpant != null) {
                viewModel.removeParticipantIfExistsInArrayList(newParticipants, participant);
            }
        }
        if (viewModel.getBookingInfo().getParticipants() != null) {
            Participant inviteesDetails = viewModel.getParticipantInParticipantArray(viewModel.getBookingInfo().getParticipants(), participant);
            if (inviteesDetails != null) {
                if (displayMessage) {
                    removedParticipants.add(participant);
                }
            }
        }
        enableSaveButton(true);
    }

    @Override
    public void showRefreshing(boolean refreshing, boolean noDelay) {
        if (refreshing) {
            showLoadingScreen(noDelay);
        } else {
            hideLoadingScreen(noDelay);
        }
    }

    /**
     * The error dialog offers a button to cancel the changes, which closes the screen. The other
     * optional buttons are passed as null.
     */
    @Override public void showError(int code, String type, String reason) {
        ApiErrorDialogButton cancel = new ApiErrorDialogButton(
                getString(R.string.apiError_editBookingCancelChanges),
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
        new ApiErrorDialogUtil(this, code, type, reason, null, null, cancel, null);
    }
}
