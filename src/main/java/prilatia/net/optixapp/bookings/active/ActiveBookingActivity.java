/*
 * Base activity that shows the user's active bookings in a bottom-sheet tray inside a
 * CoordinatorLayout and handles actions taken in the tray. Subclasses must call
 * setCoordinatorLayoutResId before onPostCreate, which attaches the sheet to that layout and
 * starts it hidden. The injected repositories feed an ActiveBookingViewModel, which is attached in
 * onResume and detached in onPause. It reports back through showActiveBooking,
 * showNoActiveBooking, showBookingCanceled, showError and bookingExtended. Tray callbacks end,
 * extend, report or open a booking. An extension goes through ExtendBookingDialogFragment, and its
 * result is handed to the view model while the tray spinner shows.
 */
package prilatia.net.optixapp.bookings.active;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.bookings.model.ExtendedBookingCostInfo;
import prilatia.net.optixapp.dataModels.BookingInfo;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.utilities.ApiErrorDialogButton;
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.Dialogs;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.venue.VenueRepository;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;
import prilatia.net.optixapp.widgets.BottomSheetDelegate;

public abstract class ActiveBookingActivity extends GenericActivity implements ActiveBookingLifecycle.View, ActiveBookingBottomSheetFragment.Callback, ExtendBookingDialogFragment.ExtendBookingDialogInterface {

    /**
     * Request code passed to the extend-booking dialog fragment.
     */
    public final static int EXTEND_BOOKING_DIALOG_FRAGMENT = 12;
    @Inject
    PrilatiaApplication app;
    @Inject
    BookingsRepository bookingsRepository;
    @Inject
    VenueRepository venueRepository;
    private ActiveBookingViewModel viewModel;
    private BottomSheetDelegate bottomSheetDelegate;
    /**
     * Once the sheet settles collapsed it is made non-hideable, so it can't be swiped away;
     * hideBottomSheet turns hideable back on before hiding it.
     */
    private final BottomSheetBehavior.BottomSheetCallback internalCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetDelegate.getBehaviour().setHideable(false);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Set by subclasses through setCoordinatorLayoutResId and read in onPostCreate.
     */
    private int containerResId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottomSheetDelegate = new BottomSheetDelegate(this);
        // Injection must run before the view model is built, because the view model receives the
        // injected fields.
        PrilatiaApplication.appComponent(this).inject(this);
        viewModel = new ActiveBookingViewModel(app, bookingsRepository, venueRepository);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after the subclass's onCreate, so containerResId must already be set; a
        // missing view or one that isn't a CoordinatorLayout throws.
        View parent = findViewById(containerResId);
        if (parent == null || !(parent instanceof CoordinatorLayout))
            throw new IllegalStateException("You must provide layout with Coordinator layout in order to use bottom sheet for active booking tray. Make sure you set coordinator layout resId in onCreate() of activity");
        bottomSheetDelegate.attachToLayout((CoordinatorLayout) parent);
        // The peek height is the size of the collapsed tray, taken from resources.
        bottomSheetDelegate.getBehaviour().setPeekHeight((int) getResources().getDimension(R.dimen.active_booking_bottom_panel_height));
        bottomSheetDelegate.addBottomSheetCallback(internalCallback);
        // The tray starts hidden until the view model reports active bookings.
        hideBottomSheet();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored state reaches the view model before onResume attaches the view.
        viewModel.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached here and detached in onPause, so each resume attaches this activity as the view
        // again.
        viewModel.onViewAttached(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewModel.onViewDetached();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveState(outState);
    }

    @Override
    public void showActiveBooking(ActiveBookings activeBookings) {
        // With zero bookings nothing changes here, and hiding is left to showNoActiveBooking. The
        // fragment is placed under its tag so showLoadingSpinner can find it later.
        if (activeBookings.numberOfBookings() > 0) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(bottomSheetDelegate.getBottomSheetResIdentifier(), ActiveBookingBottomSheetFragment.instance(activeBookings), ActiveBookingBottomSheetFragment.getTAG()).commit();
        }
    }

    @Override
    public void showNoActiveBooking() {
        // Hides the tray only when it is not already hidden.
        if (BottomSheetBehavior.STATE_HIDDEN != bottomSheetDelegate.getBehaviour().getState()) {
            hideBottomSheet(); // Hide bottom sheet
        }
    }

    @Override
    public void showBookingCanceled() {
        Toast.makeText(this, R.string.booking_active_ended_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showError(Throwable t) {
        showLoadingSpinner(false);

        // A null error gets the generic unexpected-error dialog.
        if (t == null) {
            ApiErrorDialogUtil.unexpected(this);
            return;
        }

        // This exact message is treated as an inactive membership and gets a log-in-again button
        // that logs out; any other error gets the simple dialog built from the exception.
        if ("Cannot access the provided organization".equals(t.getMessage())) {
            ApiErrorDialogButton apiButton = new ApiErrorDialogButton("Log in again", new Runnable() {
                @Override
                public void run() {
                    logout();
                }
            });
            new ApiErrorDialogUtil(this, 999, "Inactive user", "Your membership is not active", null, apiButton);
        } else {
            ApiErrorDialogUtil.showSimpleFromException(this, t);
        }

    }

    public final BottomSheetDelegate getBottomSheetDelegate() {
        return bottomSheetDelegate;
    }

    /**
     * Sets the id of the layout that hosts the active bookings tray. It must be a CoordinatorLayout.
     *
     * @param coordinatorLayoutResId CoordinatorLayout resId to use
     */
    public final void setCoordinatorLayoutResId(int coordinatorLayoutResId) {
        containerResId = coordinatorLayoutResId;
    }

    public final void collapseBottomSheet() {
        bottomSheetDelegate.getBehaviour().setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public final void expandBottomSheet() {
        bottomSheetDelegate.getBehaviour().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public final void hideBottomSheet() {
        // Hideable must be turned on first, or the behaviour won't apply the hidden state.
        bottomSheetDelegate.getBehaviour().setHideable(true);
        bottomSheetDelegate.getBehaviour().setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public final boolean hasActiveBooking() {
        // The null checks cover calls made before the delegate or its behaviour exist. Any state
        // other than hidden counts as having an active booking.
        return bottomSheetDelegate != null && bottomSheetDelegate.getBehaviour() != null && bottomSheetDelegate.getBehaviour().getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    @Override
    public void onEndBookingClicked(final BookingInfo bookingInfo) {
        // Confirming asks the view model to cancel the booking; the negative button only closes
        // the dialog.
        Dialogs.DialogCreator dialog = new Dialogs.DialogCreator(this);
        dialog.alert(getString(R.string.active_booking_cancel_dialog_title), getString(R.string.active_booking_cancel_dialog_message));
        dialog.withPositive(getString(R.string.active_booking_cancel_dialog_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewModel.cancelActiveBooking(bookingInfo);
            }
        });
        dialog.withNegative("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only dismisses the dialog
            }
        });
        dialog.show();
    }

    @Override
    public void onReportRoomClicked(final BookingInfo bookingInfo) {
        OptixNavUtils.ReportIssue.selectIssue(this, bookingInfo.getWsId());
    }

    @Override
    public void onExtendBookingClicked(BookingInfo bookingInfo) {
        // The tray collapses before the extend dialog opens; the dialog's result comes back
        // through onUpdateReturn.
        collapseBottomSheet();

        FragmentManager fm = getSupportFragmentManager();
        ExtendBookingDialogFragment extendBookingDialogFragment =
                ExtendBookingDialogFragment.newInstance(bookingInfo, EXTEND_BOOKING_DIALOG_FRAGMENT);
        extendBookingDialogFragment.show(fm, "extendBooking");
    }


    @Override
    public void onBookingClicked(BookingInfo bookingInfo, Workspace workspace) {
        // A click without a workspace is ignored.
        if (workspace == null) {
            return;
        }

        // Desk workspaces open as desk bookings, and every other type opens as a room.
        if (workspace.type.equalsIgnoreCase(Workspace.BOOKING_TYPE_DESK)) {
            OptixNavUtils.Bookings.showBooking(this, bookingInfo, Workspace.BOOKING_TYPE_DESK);
        } else {
            OptixNavUtils.Bookings.showBooking(this, bookingInfo, Workspace.BOOKING_TYPE_ROOM);
        }
    }

    @Override
    public void onUpdateReturn(BookingInfo booking, ExtendedBookingCostInfo extendedBookingCostInfo) {
        // The spinner stays until bookingExtended or showError hides it.
        showLoadingSpinner(true);
        viewModel.extendBooking(booking, extendedBookingCostInfo);
    }

    @Override
    public void bookingExtended(BookingInfo originalBooking, ExtendedBookingCostInfo extendedBookingCostInfo) {
        // Refresh active booking list , no spinner
        showLoadingSpinner(false);
        // The list reloads even when the extension details are missing; the snackbar needs both of
        // them.
        viewModel.loadActiveBookings(true);
        if (originalBooking != null && extendedBookingCostInfo != null) {
            View contentView = findViewById(android.R.id.content);
            // The time zone comes from the location that owns the booked workspace.
            TimeZone venueTz = AppUtil.getVenueTimezone(this, VenueLocation.getLocationFromWorkspaceId(extendedBookingCostInfo.bookingCost.getWorkspaceId()));
            int bookingDurationMins = (int) extendedBookingCostInfo.bookingCost.durationAs(TimeUnit.MINUTES);
            // The new end is the check-in minute plus the extended duration, so a check-in at 600
            // (10:00) with 90 minutes gives 690, shown as 11:30.
            String text = "Booking extended to "  +   AppUtil.timeString(this, AppUtil.getDayMinutes(this, extendedBookingCostInfo.bookingCost.getCheckinTimestamp(), venueTz) + bookingDurationMins);
            // The extra cost is the increase over the original total, so a new total of 30 over 20
            // gives 10. If the new total is lower, the whole new total is reported instead.
            float additionalCost = extendedBookingCostInfo.bookingCost.getTotal() >= originalBooking.getCostTotal() ? extendedBookingCostInfo.bookingCost.getTotal() - originalBooking.getCostTotal() : extendedBookingCostInfo.bookingCost.getTotal();
            // An exact float zero means no extra charge, so only a full stop is added.
            if(additionalCost == 0.0f) {
                text += ".";
            }
            else {
                text += " - " + AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, additionalCost) + " added to your invoice." ;
            }
            Snackbar.make(contentView, text, Snackbar.LENGTH_LONG).show();
        }

    }

    public void showLoadingSpinner(boolean show) {
        // Looks up the tray fragment by the tag used in showActiveBooking; if it isn't present,
        // nothing happens.
        Fragment frg = getSupportFragmentManager().findFragmentByTag(ActiveBookingBottomSheetFragment.Companion.getTAG());
        if (frg != null && frg instanceof ActiveBookingBottomSheetFragment) {
            ((ActiveBookingBottomSheetFragment) frg).showSpinner(show);
        }
    }

    @Override
    public void onPeekLayoutClicked() {
        // Tapping the peek area toggles the tray: collapsed expands, and any other state
        // collapses.
        if (BottomSheetBehavior.STATE_COLLAPSED == bottomSheetDelegate.getBehaviour().getState()) {
            expandBottomSheet();
        } else {
            collapseBottomSheet();
        }
    }
}
