/*
 * Declares the booking scheduler screen's contract as two nested interfaces. The ViewModel takes
 * requests, such as loading a workspace's schedule, changing its start time, and validating or
 * creating bookings. The View takes what to show, including time slots, dialogs, warnings, refresh
 * state and errors.
 */
package prilatia.net.optixapp.activities.bookings;

import java.util.List;
import java.util.TimeZone;

import prilatia.net.optixapp.bookings.model.BookingCosts;
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod;
import prilatia.net.optixapp.dataModels.BookingInfo;
import prilatia.net.optixapp.dataModels.SchedulerItemInfo;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.utilities.Lifecycle;
import prilatia.net.optixapp.widgets.WarningMessageLayout;

/**
 * Declared without an access modifier, so only types in this package can implement or name it.
 */
interface BookingSchedulerLifecycle {

    interface ViewModel extends Lifecycle.ViewModel {

        void loadScheduleForWorkspace(int workspaceId);

        void createBooking(int startTime, int endTime, BookingCosts configuredResume);

        void changeWorkspaceScheduleStartTime(int startTime);

        TimeZone getTimeZone();

        void onWorkspaceDetailClicked();

        void validateRoomBooking(int day, int roomId);

        void createRoomBooking(int day, int roomId);
    }

    interface View extends Lifecycle.View {

        void showWorkspaceDetail(Workspace workspace);

        void showAvailableTimeSlotsForBooking(int workspaceId, int slotMinutes, TimeZone timezone, List<SchedulerItemInfo> calendarSlots);

        void showCreateBookingDialog(int slotMinutes, int workspaceId, BookingCosts bookingCosts, BookingPaymentMethod paymentMethod);

        void showRefreshing(boolean refreshing, boolean animated);

        void showAvailabilityError(Throwable error);

        void initiateScheduler(String bookingDate, int slotMinutes, int firstSlotHour, int numberOfSlots, int maxCapacity, boolean allowMultipleSlot);

        /**
         * The parameter is named noPlans, but any MessageType value can be passed.
         */
        void showSchedulerWarning(WarningMessageLayout.MessageType noPlans);

        void hideSchedulerWarning();

        void onInitializationError(Throwable error);

        /**
         * Takes an int message id rather than a Throwable, unlike onBookingValidationError below.
         */
        void onRoomBookingValidated(int errorMessageId);

        void onBookingValidationError(Throwable error);

        void onBookingCreated(BookingInfo result);
    }
}
