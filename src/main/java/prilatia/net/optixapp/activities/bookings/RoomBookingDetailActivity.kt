/*
 * Shows one room booking passed in the intent under the "booking" extra: room, date and time range
 * in the venue's timezone, title, venue, plan and cost, recurrence and workspace image. onCreate
 * fills the views straight from that BookingInfo and uses the current time from TimeSource to
 * decide whether the edit button and the cancel or end button appear. When the signed-in user is
 * not the booking's user, those controls are hidden and going, maybe and not-going buttons appear
 * instead. Network actions go through a lazily built view model, which reports back through the
 * RoomBookingDetailLifecycle.View callbacks between onViewAttached at the end of onCreate and
 * onViewDetached in onDestroy.
 */
package prilatia.net.optixapp.activities.bookings

import android.app.AlertDialog
import android.graphics.Paint
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

import javax.inject.Inject

import kotlin.properties.Delegates

import prilatia.net.optixapp.Features
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.InitialAvatarImage
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.bind
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.getColorCompat
import prilatia.net.optixapp.utilities.loadCenterCrop
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.widgets.CircleImageView
import prilatia.net.optixapp.widgets.CircleView

class RoomBookingDetailActivity : GenericActivity(), RoomBookingDetailLifecycle.View {

    /**
     * Stays hidden until showParticipants makes it visible. Clicking it opens the full participant
     * list.
     */
    private val inviteesLayoutHolder by bind<View>(R.id.booking_detail_invitees_layout_holder)
    /**
     * A RelativeLayout because renderInvitees places every avatar and status dot by absolute top
     * and left margins.
     */
    private val inviteesLayout by bind<RelativeLayout>(R.id.booking_detail_invitees_layout)

    @Inject
    lateinit var bookingsRepository: BookingsRepository
    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var app: PrilatiaApplication
    @Inject
    lateinit var timeSource: TimeSource

    /**
     * Built on first access, so it must not be touched before the inject call in onCreate; its
     * initializer reads the intent and all four injected fields at that moment.
     */
    private val viewModel: RoomBookingDetailLifecycle.ViewModel by lazy { RoomBookingDetailViewModel(intent, app, timeSource, venueRepository, bookingsRepository) }

    /**
     * Reading this before onCreate assigns it throws. It is a single snapshot taken from the
     * intent, so later time checks in the click handlers compare against these stored times and
     * are never refreshed from the server.
     */
    private var booking: BookingInfo by Delegates.notNull()

    private lateinit var fab: FloatingActionButton
    private lateinit var cancelButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_room_booking_detail)
        // Injection has to run before anything reads viewModel, because the lazy initializer
        // depends on the lateinit fields.
        PrilatiaApplication.appComponent(this).inject(this)

        // A missing extra makes this non-null cast throw, so every caller must supply a
        // BookingInfo under this key.
        booking = intent.getParcelableExtra<Parcelable>("booking") as BookingInfo

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back)

        // The location may be null; the timezone derived from it is used for every time shown, and
        // a null location simply leaves the venue text unset further down.
        val venueLocation = VenueLocation.getLocationFromWorkspaceId(booking.wsId)
        val timezone = AppUtil.getVenueTimezone(this, venueLocation)

        val roomNameTextView = findViewById<TextView>(R.id.booking_detail_room_name_textview)
        roomNameTextView.text = booking.wsName

        val dateTextView = findViewById<TextView>(R.id.booking_detail_date_textview)
        // Formats as date, then start time, then end time. The start and end use different
        // day-minute helpers, with the WithHour0As24 variant reserved for the checkout time.
        dateTextView.text = AppUtil.dateStringMMMD(this, booking.checkinTime, timezone) + ", " +
                AppUtil.timeString(this, AppUtil.getDayMinutes(this, booking.checkinTime, timezone)) + " - " +
                AppUtil.timeString(this, AppUtil.getDayMinutesWithHour0As24(this, booking.checkoutTime, timezone))

        val titleTextView = findViewById<TextView>(R.id.booking_detail_title_textview)
        // The title counts as missing when it is null, empty or the literal text "null" (compareTo
        // returns 0 only on equality), so a stored "null" shows the no-title string.
        if (booking.bookingTitle != null && booking.bookingTitle!!.isNotEmpty() && booking.bookingTitle?.compareTo("null") != 0) {
            titleTextView.text = booking.bookingTitle
        } else {
            titleTextView.text = getText(R.string.activityBookingDetailActivity_no_title)
        }

        val venueTextView = findViewById<TextView>(R.id.booking_detail_venue_textview)
        if (venueLocation != null) {
            venueTextView.text = venueLocation.name
        }

        val myUserId = APIAuthService.getUserId(this)
        val isOwnBooking = booking.isNotPendingOwner
        // && binds tighter than ||, so the plan and cost block is hidden when either
        // isNotPendingOwner holds and the booking belongs to someone else, or planId is negative
        // and costTotal is exactly 0.0. For example, planId -1 with cost 0.0 hides it, while
        // planId -1 with cost 5.0 shows it with the no-plan text.
        if (isOwnBooking && booking.userId != myUserId || booking.planId < 0 && booking.costTotal == 0.0f) {
            findViewById<View>(R.id.booking_detail_plan_cost_layout).visibility = View.GONE
        } else {
            val planTextView = findViewById<TextView>(R.id.booking_detail_plan_textview)
            // Starts as the no-plan string and is replaced by planName only for a non-negative
            // planId, where a null planName becomes an empty string.
            var planText: String? = getString(R.string.activityBookingDetailActivity_no_plan)
            if (booking.planId >= 0) {
                planText = booking.planName
                if (planText == null) planText = ""
            }

            // A usedPlan name that is not blank takes precedence over both the default text and
            // planName.
            if (booking.usedPlan != null) {
                if (!booking.usedPlan!!.planName!!.isBlank()) {
                    planText = booking.usedPlan!!.planName
                }

                // Every access entry whose planId matches the booking's appends its name in
                // parentheses, so plan "Gold" with one matching entry "Desk" becomes "Gold
                // (Desk)"; several matches append several suffixes.
                booking.usedPlan!!.accessArrayList?.forEach {
                    if (it != null && it.planId == booking.planId) {
                        planText += " (" + it.name + ")"
                    }
                }
            }
            planTextView.text = planText
            val totalTextView = findViewById<TextView>(R.id.booking_detail_total_textview)
            // The speciality hides the total entirely. Otherwise the total is filled only when a
            // venue is loaded, using its currency symbol or "$" when it has none, and formatting
            // costTotalLocal rather than the costTotal used in the visibility check.
            if (Specialities.with(this).hasSpeciality("speciality.payment_methods_disabled")) {
                findViewById<View>(R.id.booking_detail_total_title).visibility = View.GONE
                totalTextView.visibility = View.GONE
            } else if (APIVenueService.venue != null) {
                val venue = APIVenueService.venue
                val currencySymbol = venue?.currencySymbol ?: "$"
                totalTextView.text = AppUtil.formatCurrency(currencySymbol, booking.costTotalLocal)
            }
        }

        // A null freq maps to UNKNOWN, so the recurrence row still appears; only an explicit
        // NEVER, or no recurrence at all, keeps it hidden.
        if (booking.recurrence != null
                && (booking.recurrence?.freq ?: RecurrenceFrequency.UNKNOWN) != RecurrenceFrequency.NEVER) {
            val recurringTitle = findViewById<TextView>(R.id.booking_detail_recurring_title_textview)
            recurringTitle.visibility = View.VISIBLE
            val recurringTextView = findViewById<TextView>(R.id.booking_detail_recurring_textview)
            recurringTextView.visibility = View.VISIBLE
            recurringTextView.text = booking.recurrence?.description ?: ""
        }

        // One reading drives the initial visibility; the click handlers read the clock again
        // because the screen can stay open past checkout.
        val currentTimeSeconds = timeSource.currentTimeSeconds()

        cancelButton = findViewById(R.id.booking_detail_cancel_booking_button)
        fab = findViewById(R.id.booking_detail_fab)

        // The booking is over, or was ended before now
        if (booking.checkoutTime < currentTimeSeconds || 1 <= booking.endedTime && currentTimeSeconds - 1 >= booking.endedTime) {
            // Reached when checkout is already past, or when endedTime is at least 1 and at least
            // one second before now. With now at 1000, an endedTime of 999 lands here but 1000
            // does not, and endedTime values below 1 never count.
            fab.visibility = View.GONE

            findViewById<View>(R.id.booking_detail_room_name_fab_space).visibility = View.GONE

            cancelButton.visibility = View.GONE

            findViewById<View>(R.id.booking_detail_cancel_booking_button_border).visibility = View.GONE
        } else {
            // Once check-in has passed the same button reads as "end" instead of "cancel"; both
            // labels lead to showConfirmationDialog, which picks its wording from the time again.
            if (booking.checkinTime <= currentTimeSeconds) {
                cancelButton.text = getText(R.string.activityBookingDetailActivity_end_booking)
            } else {
                cancelButton.text = getText(R.string.activityBookingDetailActivity_cancel_booking)
            }

            cancelButton.setOnClickListener { showConfirmationDialog() }

            fab.setOnClickListener {
                // Rechecks checkout at click time, because the booking may have finished while the
                // screen stayed open.
                if (booking.checkoutTime < timeSource.currentTimeSeconds()) {
                    showBookingAlreadyEndedDialog()
                } else {
                    // A booking that has started, or that does not recur, goes straight to editing
                    // with false. A future recurring booking gets a three-way dialog: the positive
                    // choice passes false and the negative choice passes true, the same flag
                    // pattern confirmedCancelBooking uses, while the neutral choice just closes.
                    if (booking.checkinTime <= timeSource.currentTimeSeconds() || booking.recurrence == null) {
                        OptixNavUtils.Bookings.showEditBooking(this, booking, false)
                    } else {
                        val builder = AlertDialog.Builder(this)

                        builder.setTitle(getString(R.string.activityBookingDetailActivity_edit_multiple_booking_title))
                        builder.setMessage(getString(R.string.activityBookingDetailActivity_edit_multiple_booking_detail))
                        builder.setPositiveButton(getString(R.string.activityBookingDetailActivity_edit_multiple_booking_option1)) { di, which -> OptixNavUtils.Bookings.showEditBooking(this, booking, false) }
                        builder.setNegativeButton(getString(R.string.activityBookingDetailActivity_edit_multiple_booking_option2)) { di, which -> OptixNavUtils.Bookings.showEditBooking(this, booking, true) }
                        builder.setNeutralButton(getString(R.string.activityBookingDetailActivity_edit_multiple_booking_cancel), null)
                        builder.show()
                    }
                }
            }
        }

        // A null URL becomes an empty string, which showWorkspaceImage ignores.
        showWorkspaceImage(booking.wsImageUrl ?: "")
        // This overrides whatever visibility the time checks chose above: another user's booking
        // never shows edit or cancel, only the invitation response buttons.
        if (booking.userId != myUserId) {
            fab.visibility = View.GONE
            cancelButton.visibility = View.GONE

            val responseLayout = findViewById<ViewGroup>(R.id.booking_response_layout)
            responseLayout.visibility = View.VISIBLE
            val goingButton = responseLayout.findViewById<TextView>(R.id.goingButton)
            val maybeButton = responseLayout.findViewById<TextView>(R.id.maybeButton)
            val notGoingButton = responseLayout.findViewById<TextView>(R.id.notGoingButton)

            // Highlights the stored response first. Each button then updates the highlight before
            // calling the view model, and nothing shown here reverts it if the request fails.
            setUpInvitationStatus(booking.ownerStatus)
            goingButton.setOnClickListener {
                setUpInvitationStatus(Participant.INVITATION_STATUS_GOING)
                viewModel.acceptBookingInvitation()
            }

            maybeButton.setOnClickListener {
                setUpInvitationStatus(Participant.INVITATION_STATUS_MAYBE)
                viewModel.maybeBookingInvitation()
            }

            notGoingButton.setOnClickListener {
                setUpInvitationStatus(Participant.INVITATION_STATUS_NOT_GOING)
                viewModel.declineBookingInvitation()
            }
        }

        // Attached only after every view and listener is set up, so view-model callbacks such as
        // showParticipants find the layout ready.
        viewModel.onViewAttached(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The report-issue item exists only when the feature flag is on; the result from super is
        // returned either way.
        if (Features.with(this).hasFeature("feature.report_issues")) {
            val inflater = menuInflater
            inflater.inflate(R.menu.action_menu_booking_detail, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.booking_detail_report_issue -> {
                // Issues are reported against the booking's workspace id.
                OptixNavUtils.ReportIssue.selectIssue(this, booking.wsId)
                return true
            }
        }

        return super.onOptionsItemSelected(menuItem)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching after super.onDestroy stops the view model from calling back into this
        // finished activity.
        viewModel.onViewDetached()
    }

    override fun showParticipants(bookingInfo: BookingInfo) {
        inviteesLayoutHolder.visibility = View.VISIBLE

        // Passes the booking owner's userId along with the participants.
        inviteesLayoutHolder.setOnClickListener { OptixNavUtils.Bookings.openBookingParticipants(this@RoomBookingDetailActivity, bookingInfo.participants, bookingInfo.userId) }

        // Posted so that it runs after a layout pass; renderInvitees relies on measuredWidth,
        // which is still 0 before the view has been measured.
        inviteesLayout.post { renderInvitees(bookingInfo) }
    }

    private fun renderInvitees(bookingInfo: BookingInfo) {
        // Clearing first stops a repeated call from stacking a second set of avatars on top of the
        // first.
        inviteesLayout.removeAllViews()

        val width = AppUtil.dpToPixel(36f)
        val spotWidth = AppUtil.dpToPixel(8f)
        val spacing = AppUtil.dpToPixel(8f)
        val borderWidth = AppUtil.dpToPixel(1f)
        // Sets the row width for wrapping; at 0 every avatar after the first starts a new row.
        val totalWidth = inviteesLayout.measuredWidth

        var xAt = 0
        var yAt = 0

        val blueFill = Paint().apply { color = ContextCompat.getColor(this@RoomBookingDetailActivity, R.color.scheduler_text_occupied) }
        val greenFill = Paint().apply { color = ContextCompat.getColor(this@RoomBookingDetailActivity, R.color.scheduler_text_selected) }
        val greyFill = Paint().apply { color = ContextCompat.getColor(this@RoomBookingDetailActivity, R.color.ash_grey) }

        bookingInfo.participants.forEach { participant ->
            val image = CircleImageView(this)

            // Position is set both through margins and directly through left and top;
            // RelativeLayout lays children out from the margins.
            val params = RelativeLayout.LayoutParams(width, width)
            params.setMargins(xAt, yAt, 0, 0)
            image.layoutParams = params
            image.setLeft(xAt)
            image.top = yAt

            inviteesLayout.addView(image)

            // Participants on the default photo get a generated initial avatar keyed by userId;
            // everyone else gets their thumbnail loaded.
            if (User.isUsingDefaultPhoto(participant.imageThumbPath)) {
                image.setImageBitmap(InitialAvatarImage.getBitmapFromInitial(this,
                        participant.userId,
                        User.getInitial(participant.firstname, participant.lastname, participant.email),
                        AppUtil.dpToPixel(40f),
                        14))
            } else {
                AppUtil.loadImage(this, image, participant.imageThumbPath, 0, null)
            }

            // ATTENDING uses the fill named green and NOT_ATTENDING the one named blue; MAYBE and
            // every other status share the grey fill.
            val t = when {
                participant.invitationStatus == Participant.InvitationStatus.ATTENDING -> CircleView(this, greenFill)
                participant.invitationStatus == Participant.InvitationStatus.NOT_ATTENDING -> CircleView(this, blueFill)
                participant.invitationStatus == Participant.InvitationStatus.MAYBE -> CircleView(this, greyFill)
                else -> CircleView(this, greyFill)
            }

            val spotParams = RelativeLayout.LayoutParams(spotWidth, spotWidth)
            // Puts the dot at the avatar's bottom-right corner, inset by the border width. With a
            // width of 36, a dot of 8 and a border of 1, the dot sits 27 pixels right of and below
            // the avatar's top-left corner.
            spotParams.setMargins(xAt + width - spotWidth - borderWidth, yAt + (width - spotWidth - borderWidth), 0, 0)
            t.layoutParams = spotParams

            inviteesLayout.addView(t)

            xAt += width + spacing
            // Checked after advancing, so a row holds as many avatars as fit. With a width of 36,
            // spacing of 8 and a row of 200, avatars land at x values 0, 44, 88 and 132, and the
            // next x of 176 plus 36 exceeds 200, so the fifth avatar wraps.
            if (xAt + width > totalWidth) {
                xAt = 0
                yAt += width + spacing
            }
        }
    }

    override fun showSkypeMeetingLayout(bookingInfo: BookingInfo) {
        val venue = APIVenueService.venue
        // Needs a loaded venue with skypeBusiness enabled and a meeting URL that AppUtil.isNull
        // rejects; otherwise the section stays hidden.
        if (venue != null && venue.skypeBusiness && !AppUtil.isNull(bookingInfo.skypeUrl)) {

            val skypeLayoutHolder = findViewById<LinearLayout>(R.id.booking_detail_skype_layout_holder)
            skypeLayoutHolder.visibility = View.VISIBLE

            skypeLayoutHolder.findTextView( R.id.booking_detail_skype_meeting_link).text = bookingInfo.skypeUrl
            skypeLayoutHolder.findTextView( R.id.booking_detail_skype_toll_number).text = bookingInfo.skypeTollNumber
            skypeLayoutHolder.findTextView( R.id.booking_detail_skype_toll_free_number).text = bookingInfo.skypeTollFreeNumber
            skypeLayoutHolder.findTextView( R.id.booking_detail_skype_pass_code).text = bookingInfo.skypePassCode

            // Each optional detail hides its own row independently, so the link can appear without
            // the phone numbers or pass code.
            if (AppUtil.isNull(bookingInfo.skypeTollNumber)) {
                skypeLayoutHolder.findViewById<View>(R.id.booking_detail_skype_toll_number_layout).visibility = View.GONE
            }
            if (AppUtil.isNull(bookingInfo.skypeTollFreeNumber)) {
                skypeLayoutHolder.findViewById<View>(R.id.booking_detail_skype_toll_free_number_layout).visibility = View.GONE
            }
            if (AppUtil.isNull(bookingInfo.skypePassCode)) {
                skypeLayoutHolder.findViewById<View>(R.id.booking_detail_skype_pass_code_layout).visibility = View.GONE
            }
        }
    }

    internal fun showBookingAlreadyEndedDialog() {
        with(Dialogs.DialogCreator(this)) {
            alert(null, getString(R.string.errorEditBookingAlreadyEnded))
            // The OK handler does nothing; the dialog is only dismissed.
            withOk { di, which -> }
            show()
        }
    }

    private fun showConfirmationDialog() {
        val currentTime = timeSource.currentTimeSeconds()

        // Four outcomes: already ended shows the ended dialog; a future recurring booking asks
        // about the single booking or the series; a future single booking asks to cancel; a
        // booking in progress asks to end. Every confirming choice leads to
        // confirmedCancelBooking.
        if (booking.checkoutTime < currentTime) {
            showBookingAlreadyEndedDialog()

        } else {
            with(Dialogs.DialogCreator(this)) {

                if (booking.checkinTime > currentTime) {

                    if (booking.recurrence != null) {

                        val builder = AlertDialog.Builder(this@RoomBookingDetailActivity)
                        builder.setTitle(getString(R.string.activityBookingDetailActivity_cancel_multiple_booking_title))
                        builder.setMessage(getString(R.string.activityBookingDetailActivity_cancel_multiple_booking_detail))
                        builder.setPositiveButton(getString(R.string.activityBookingDetailActivity_cancel_multiple_booking_option1)) { di, which -> confirmedCancelBooking(changeMultipleBooking = false) }
                        builder.setNegativeButton(getString(R.string.activityBookingDetailActivity_cancel_multiple_booking_option2)) { di, which -> confirmedCancelBooking(changeMultipleBooking = true) }
                        builder.setNeutralButton(getString(R.string.activityBookingDetailActivity_cancel_multiple_booking_cancel), null)
                        
                        val dialog = builder.create()
                        
                        // Button colors are set after show() because AlertDialog creates its
                        // buttons only when the dialog is shown.
                        dialog.show()
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(this@RoomBookingDetailActivity.getColorCompat(R.color.alert_red))
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(this@RoomBookingDetailActivity.getColorCompat(R.color.alert_red))

                    } else {

                        // Uses the DialogCreator receiver from the enclosing with block, not the
                        // AlertDialog builder used by the recurring branch.
                        alert(null, "Cancel booking?")
                        withNegative("Don't cancel") { di, which -> }
                        withPositive("Cancel booking") { di, which -> confirmedCancelBooking(changeMultipleBooking = false) }

                        show()
                    }

                } else {

                    alert(null, "End booking?")
                    withNegative("Don't end") { di, which -> }
                    withPositive("End booking") { di, which -> confirmedCancelBooking(changeMultipleBooking = false) }

                    show()
                }
            }
        }
    }

    private fun confirmedCancelBooking(changeMultipleBooking: Boolean) {
        // Uses <= where showConfirmationDialog used <, so a checkout exactly at the moment of
        // confirmation also counts as ended. The check runs again here because the dialog can stay
        // open for a while.
        if (booking.checkoutTime <= timeSource.currentTimeSeconds()) {
            showBookingAlreadyEndedDialog()
        } else {
            // The loading screen covers the screen until the view model calls back through
            // onBookingCancelled or showError.
            showLoadingScreen(true)
            viewModel.cancelBooking(changeMultipleBooking)
        }
    }

    override fun onBookingCancelled(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        // Asks for the animated hide; loadingScreenAnimationCompleted, overridden below, calls
        // finish() whenever it runs.
        hideLoadingScreen(true)
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(animation)
        } else {
            hideLoadingScreen(animation)
        }
    }

    override fun showError(t: Throwable, fallbackMessage: String?) {
        // Hidden without animation, unlike the success path in onBookingCancelled.
        hideLoadingScreen(false)

        val okButton = ApiErrorDialogButton(getString(R.string.apiError_OK), Runnable { })

        val code: Int
        val errorMessage: String
        val detail: String
        // Only ApiRequestException carries a code, message and detail. Any other throwable is
        // reported with code 999 and empty strings, leaving fallbackMessage as the only text
        // passed in.
        if (t is ApiRequestException) {
            code = t.code
            errorMessage = t.errorMessage
            detail = t.detail
        } else {
            errorMessage = ""
            detail = ""
            code = 999
        }

        ApiErrorDialogUtil(
                this,
                code,
                errorMessage,
                detail,
                fallbackMessage,
                okButton,
                null,
                null)
    }

    /**
     * Finishes the activity every time the base class reports the animation done, whichever call
     * started the animation.
     */
    override fun loadingScreenAnimationCompleted() {
        super.loadingScreenAnimationCompleted(true)
        finish()
    }

    override fun showWorkspaceImage(imageUrl: String) {
        // Only absolute http or https URLs are loaded; an empty string, "null" or any other scheme
        // leaves the image view unchanged.
        if (imageUrl.isNotEmpty() && "null" != imageUrl &&
                (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
            val imageView = findViewById<ImageView>(R.id.workspace_image_view)
            imageView.loadCenterCrop(imageUrl)
        }
    }

    /**
     * The chosen response gets white text on the filled drawable and the other two get
     * primary-colored text with no background. PENDING clears all three, and any unknown value
     * leaves the buttons as they were.
     */
    private fun setUpInvitationStatus(invitationStatus: Int) {
        val responseLayout = findViewById<ViewGroup>(R.id.booking_response_layout)
        val goingButton = responseLayout.findViewById<TextView>(R.id.goingButton)
        val maybeButton = responseLayout.findViewById<TextView>(R.id.maybeButton)
        val notGoingButton = responseLayout.findViewById<TextView>(R.id.notGoingButton)

        if (invitationStatus == Participant.INVITATION_STATUS_PENDING) {
            goingButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            goingButton.setBackgroundResource(0)

            maybeButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            maybeButton.setBackgroundResource(0)

            notGoingButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            notGoingButton.setBackgroundResource(0)

        } else if (invitationStatus == Participant.INVITATION_STATUS_GOING) {
            goingButton.setTextColor(ContextCompat.getColor(this, R.color.white))
            goingButton.setBackgroundResource(R.drawable.rounded_corner_layout_primary_filled)

            maybeButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            maybeButton.setBackgroundResource(0)

            notGoingButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            notGoingButton.setBackgroundResource(0)

        } else if (invitationStatus == Participant.INVITATION_STATUS_MAYBE) {
            goingButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            goingButton.setBackgroundResource(0)

            maybeButton.setTextColor(ContextCompat.getColor(this, R.color.white))
            maybeButton.setBackgroundResource(R.drawable.rounded_corner_layout_primary_filled)

            notGoingButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            notGoingButton.setBackgroundResource(0)

        } else if (invitationStatus == Participant.INVITATION_STATUS_NOT_GOING) {
            goingButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            goingButton.setBackgroundResource(0)

            maybeButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            maybeButton.setBackgroundResource(0)

            notGoingButton.setTextColor(ContextCompat.getColor(this, R.color.white))
            notGoingButton.setBackgroundResource(R.drawable.rounded_corner_layout_primary_filled)
        }
    }
}
