/*
 * Lets the user choose how a booking repeats and returns the choice to the calling screen as an
 * activity result. onCreate reads the booking spec id and injects the repository, then setupLayout
 * wires one row per FrequencyType and marks the row that matches the spec's current recurrence.
 * Tapping a preset row builds a BookingRecurrence, puts it in the result at once and validates it
 * through BookingsRepository. The recurrence from the response then replaces the result, and any
 * recurrence error codes appear as a "See conflicts" row. The Custom row hands off to
 * RecurrenceCustomActivity, whose result comes back through onActivityResult.
 */
package prilatia.net.optixapp.activities.bookings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import java.util.TimeZone

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class RecurrenceSelectionActivity : GenericActivity() {

    /**
     * One value per row on screen, and showCheckMark walks them in this order; WEEKDAY and
     * BIWEEKLY have no frequency of their own and are sent as RecurrenceFrequency.WEEKLY with
     * extra fields.
     */
    enum class FrequencyType {
        NEVER,
        WEEKDAY,
        DAILY,
        WEEKLY,
        BIWEEKLY,
        MONTHLY,
        YEARLY,
        CUSTOM
    }

    /**
     * Each row layout holds titleTextView, extra_icon, progressCircleView and sectionBottomBorder;
     * all eight are assigned in setupLayout, so reading them before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var neverLayout: ViewGroup
    lateinit var everyWeekdayLayout: ViewGroup
    lateinit var everyDayLayout: ViewGroup
    lateinit var everyWeekLayout: ViewGroup
    lateinit var every2WeekLayout: ViewGroup
    lateinit var everyMonthLayout: ViewGroup
    lateinit var everyYearLayout: ViewGroup
    lateinit var customLayout: ViewGroup

    /**
     * Stays -1 when the intent has no spec id extra, and is passed to planner.getSpec unchanged.
     */
    var bookingSpecId: Int = -1

    // Note: We keep a reference to it, since this screen doesn't save the recurrence to the booking spec.
    private var bookingRecurrence : BookingRecurrence? = null

    @Inject
    lateinit var bookingsRepository: BookingsRepository

    /**
     * Holds at most the one pending validation, because validateBooking clears it first; disposing
     * it in onDestroy stops callbacks from touching views after the screen is gone.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recurrence_selection)
        // Injection has to happen before setupLayout, whose refreshCheckMarkStatuses call reads
        // bookingsRepository.
        getAppComponent().inject(this)
        setupDefaultToolbar("Repeating")
        // setContentView must run before this, since setupLayout finds every row with
        // findViewById.
        bookingSpecId = intent.getIntExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, -1)
        setupLayout()
    }

    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }

    private fun setupLayout() {
        neverLayout = findViewById(R.id.recurrence_selection_never)
        neverLayout.findTextView(R.id.titleTextView).text = "Never"
        // Preset rows keep the border's space with INVISIBLE, while the Custom row removes it with
        // GONE.
        neverLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        // The check mark moves as soon as the row is tapped, before validation answers; every
        // preset row below follows the same pattern with its own FrequencyType.
        neverLayout.setOnClickListener {
            showCheckMark(FrequencyType.NEVER)
            val loadingView = neverLayout.findViewById<ProgressBar>(R.id.progressCircleView)
            validateBooking(FrequencyType.NEVER, loadingView)
        }

        everyWeekdayLayout = findViewById(R.id.recurrence_selection_every_weekday)
        everyWeekdayLayout.findTextView(R.id.titleTextView).text = "Every weekday"
        everyWeekdayLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        everyWeekdayLayout.setOnClickListener {
            showCheckMark(FrequencyType.WEEKDAY)
            val loadingView = everyWeekdayLayout.findViewById<ProgressBar>(R.id.progressCircleView)
            validateBooking(FrequencyType.WEEKDAY, loadingView)
        }

        everyDayLayout = findViewById(R.id.recurrence_selection_every_day)
        everyDayLayout.findTextView(R.id.titleTextView).text = "Every day"
        everyDayLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        everyDayLayout.setOnClickListener {
            showCheckMark(FrequencyType.DAILY)
            val loadingView = everyDayLayout.findViewById<ProgressBar>(R.id.progressCircleView)
            validateBooking(FrequencyType.DAILY, loadingView)
        }

        everyWeekLayout = findViewById(R.id.recurrence_selection_every_week)
        everyWeekLayout.findTextView(R.id.titleTextView).text = "Every week"
        everyWeekLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        everyWeekLayout.setOnClickListener {
            showCheckMark(FrequencyType.WEEKLY)
            val loadingView = everyWeekLayout.findViewById<ProgressBar>(R.id.progressCircleView)
            validateBooking(FrequencyType.WEEKLY, loadingView)
        }

        every2WeekLayout = findViewById(R.id.recurrence_selection_every_2_weeks)
        every2WeekLayout.findTextView(R.id.titleTextView).text = "Every 2 weeks"
        every2WeekLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        every2WeekLayout.setOnClickListener {
            showCheckMark(FrequencyType.BIWEEKLY)
            val loadingView = every2WeekLayout.findViewById<ProgressBar>(R.id.progressCircleView)
            validateBooking(FrequencyType.BIWEEKLY, loadingView)
        }

        everyMonthLayout = findViewById(R.id.recurrence_selection_every_month)
        everyMonthLayout.findTextView(R.id.titleTextView).text = "Every month"
        everyMonthLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        everyMonthLayout.setOnClickListener {
            showCheckMark(FrequencyType.MONTHLY)
            val loadingView = everyMonthLayout.findViewById<ProgressBar>(R.id.progressCircleView)
            validateBooking(FrequencyType.MONTHLY, loadingView)
        }

        everyYearLayout = findViewById(R.id.recurrence_selection_every_year)
        everyYearLayout.findTextView(R.id.titleTextView).text = "Every year"
        everyYearLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        everyYearLayout.setOnClickListener {
            showCheckMark(FrequencyType.YEARLY)
            val loadingView = everyYearLayout.findViewById<ProgressBar>(R.id.progressCircleView)
            validateBooking(FrequencyType.YEARLY, loadingView)
        }

        customLayout = findViewById(R.id.recurrence_selection_custom)
        customLayout.findTextView(R.id.titleTextView).text = "Custom"
        // The Custom row always shows its icon, because showCheckMark gives it an arrow whenever
        // it is not the selected row.
        customLayout.findViewById<ImageView>(R.id.extra_icon).visibility = View.VISIBLE
        customLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.GONE
        customLayout.setOnClickListener {
            showCheckMark(FrequencyType.CUSTOM)
            // Passes the recurrence chosen on this screen, which is null until a row is picked or
            // a custom result arrives; the answer comes back through onActivityResult.
            RecurrenceCustomActivity.start(this, RecurrenceCustomActivity.RECURRENCE_CUSTOM_REQUEST_CODE, bookingSpecId, bookingRecurrence)
        }

        // bookingRecurrence is still null here, so the first check mark comes from the recurrence
        // stored in the booking spec.
        refreshCheckMarkStatuses()

        // start() sets this flag only when the caller is a BookingEditActivity.
        val hideNever = intent.getBooleanExtra("hide_never", false)
        if (hideNever) {
            neverLayout.visibility = View.GONE
        }
    }

    /**
     * Derives which row to mark from the recurrence, the venue time zone and the day of week of
     * the booking start, and sets exactly one check mark through showCheckMark.
     */
    private fun refreshCheckMarkStatuses() {
        val bookingSpec = bookingsRepository.planner.getSpec(bookingSpecId)


        // Prefer the recurrence selected on this screen over the one stored in the booking spec.
        val recurrence = bookingRecurrence ?: bookingSpec.recurrence

        // A missing recurrence counts as NEVER, so a spec with no recurrence marks the Never row.
        val frequency = recurrence?.freq ?: RecurrenceFrequency.NEVER

        val venueTimezone : TimeZone
        // The time zone comes from the location of the selected resource's first workspace;
        // without workspaces the default venue time zone is used.
        if (bookingSpec.selectedResource?.workspaces != null && bookingSpec.selectedResource!!.workspaces!!.size > 0) {
            val location = VenueLocation.getLocationFromWorkspaceId(bookingSpec.selectedResource!!.workspaces!![0].resourceId)
            venueTimezone = AppUtil.getVenueTimezone(this, location)
        } else {
            venueTimezone = AppUtil.getVenueTimezone(this)
        }

        // The day of week of the booking start, worked out in the venue time zone, is used only by
        // the custom check below.
        val dayOfWeek = AppUtil.getDayOfWeek(this, bookingSpec.startTimeInSeconds, venueTimezone)

        // Custom is tested first; a recurrence that passes this test is never marked by its
        // frequency, even if that frequency has a row of its own.
        if (recurrence?.checkIfCustomRecurrence(dayOfWeek) == true) {
            // check for a custom recurrence first, since several options share the same frequency
            showCheckMark(FrequencyType.CUSTOM)
        } else {
            when (frequency) {
                RecurrenceFrequency.NEVER -> showCheckMark(FrequencyType.NEVER)
                RecurrenceFrequency.DAILY -> showCheckMark(FrequencyType.DAILY)

                RecurrenceFrequency.WEEKLY -> {
                    // Biweekly is tested before weekday, so a weekly recurrence matching both
                    // tests gets the Every 2 weeks row.
                    if (recurrence?.checkIfBiweeklyRecurrence() == true) {
                        showCheckMark(FrequencyType.BIWEEKLY)
                    } else if (recurrence?.checkIfWeekdayRecurrence() == true) {
                        showCheckMark(FrequencyType.WEEKDAY)
                    } else {
                        showCheckMark(FrequencyType.WEEKLY)
                    }
                }

                RecurrenceFrequency.MONTHLY -> showCheckMark(FrequencyType.MONTHLY)
                RecurrenceFrequency.YEARLY -> showCheckMark(FrequencyType.YEARLY)
                // A frequency the app does not recognise is shown on the Custom row.
                RecurrenceFrequency.UNKNOWN -> showCheckMark(FrequencyType.CUSTOM)

                else -> { } // no-op
            }
        }
    }

    /**
     * Loops over every FrequencyType and sets that row's extra_icon: a check for the selected
     * type, an arrow for the Custom row when it is not selected, and GONE for the rest. For
     * example, showCheckMark(WEEKLY) puts a check on Every week, an arrow on Custom and hides the
     * icon on the other six rows.
     */
    private fun showCheckMark(frequencyType: FrequencyType) {
        for (frequency in FrequencyType.values()) {
            val layout = when (frequency) {
                FrequencyType.NEVER -> neverLayout
                FrequencyType.WEEKDAY -> everyWeekdayLayout
                FrequencyType.DAILY -> everyDayLayout
                FrequencyType.WEEKLY -> everyWeekLayout
                FrequencyType.BIWEEKLY -> every2WeekLayout
                FrequencyType.MONTHLY -> everyMonthLayout
                FrequencyType.YEARLY -> everyYearLayout
                FrequencyType.CUSTOM -> customLayout
            }
            layout?.let {
                val imageView = it.findViewById<ImageView>(R.id.extra_icon)
                if (frequency == frequencyType) {
                    imageView.visibility = View.VISIBLE
                    // The icon is set as the view's background, not as its image content.
                    imageView.background = ContextCompat.getDrawable(this, R.drawable.ic_check_black_24dp)
                } else if (frequency == FrequencyType.CUSTOM) {
                    imageView.visibility = View.VISIBLE
                    imageView.background = ContextCompat.getDrawable(this, R.drawable.ic_tiny_arrow)
                } else {
                    imageView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Only a RESULT_OK from the custom screen changes anything; the refresh at the end runs for
     * every result, so cancelling the custom screen moves the check back from Custom to the
     * recurrence already known.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RecurrenceCustomActivity.RECURRENCE_CUSTOM_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Error codes from the custom screen feed the same conflict row that
                // validateBooking fills.
                val errors = data?.getIntArrayExtra("errors")?.toList()
                setupConflictLayout(errors)

                // If data is null this sets bookingRecurrence to null, and the refresh then falls
                // back to the recurrence in the spec.
                bookingRecurrence = data?.getParcelableExtra("recurrence")
                val intent = Intent()
                intent.putExtra("bookingRecurrence", bookingRecurrence)
                setResult(Activity.RESULT_OK, intent)
            }
        }
        refreshCheckMarkStatuses()
    }

    /**
     * Validate the booking spec with the selected recurrence. If the validation call
     * returns recurrence errors, a "See conflicts" view will be shown
     * that opens an additional Dialog Fragment with an error list.
     *
     * @param frequency [NEVER, WEEKDAY, DAILY, WEEKLY, BIWEEKLY, etc]
     * @param loadingView A ProgressBar that should be visible during this network call.
     */
    private fun validateBooking(frequency: FrequencyType, loadingView: ProgressBar) {
        // Dropping the previous subscription and hiding every spinner means only the most recently
        // tapped row shows loading and can set the result.
        RxUtils.clear(disposable)
        removeAllLoading()

        val bookingSpec = bookingsRepository.planner.getSpec(bookingSpecId)

        // Each preset sets only the frequency; BIWEEKLY adds 2 as the third constructor argument
        // and WEEKDAY adds the day codes MO to FR as the seventh. CUSTOM matches no branch and
        // leaves bookingRecurrence as it was.
        when (frequency) {
            FrequencyType.NEVER ->
                bookingRecurrence = BookingRecurrence(
                    "", RecurrenceFrequency.NEVER, null, null, null, null, null, ""
                )

            FrequencyType.DAILY ->
                bookingRecurrence = BookingRecurrence(
                    "", RecurrenceFrequency.DAILY, null, null, null, null, null, ""
                )

            FrequencyType.WEEKLY ->
                bookingRecurrence = BookingRecurrence(
                    "", RecurrenceFrequency.WEEKLY, null, null, null, null, null, ""
                )

            FrequencyType.WEEKDAY ->
                bookingRecurrence = BookingRecurrence(
                    "", RecurrenceFrequency.WEEKLY, null, null, null, null,
                    mutableListOf("MO", "TU", "WE", "TH", "FR"), ""
                )

            FrequencyType.BIWEEKLY ->
                bookingRecurrence = BookingRecurrence(
                    "", RecurrenceFrequency.WEEKLY, 2, null, null, null, null, ""
                )

            FrequencyType.MONTHLY ->
                bookingRecurrence = BookingRecurrence(
                    "", RecurrenceFrequency.MONTHLY, null, null, null, null, null, ""
                )

            FrequencyType.YEARLY ->
                bookingRecurrence = BookingRecurrence(
                    "", RecurrenceFrequency.YEARLY, null, null, null, null, null, ""
                )

            else -> { }
        }

        // The spinner belongs to the tapped row and is hidden again in both callbacks.
        loadingView.setVisibility(View.VISIBLE)

        // Setting the result before the network call means backing out during validation still
        // returns the tapped preset.
        var intent = Intent()
        intent.putExtra("bookingRecurrence", bookingRecurrence)
        setResult(Activity.RESULT_OK, intent)

        // observeOnMain makes the callbacks run on the main thread, where they update views and
        // the result.
        disposable.add(validateBookingFlowable(bookingSpec, bookingRecurrence!!)
                .observeOnMain()
                .subscribe(
                        { costs ->
                            setupConflictLayout(costs.recurrenceError)
                            loadingView.visibility = View.GONE

                            // The recurrence returned by the server replaces the locally built one
                            // in the result.
                            intent = Intent()
                            intent.putExtra("bookingRecurrence", costs.recurrence)
                            setResult(Activity.RESULT_OK, intent)
                        },
                        { error ->
                            Toast.makeText(this, "validation error: ${error.message}", Toast.LENGTH_LONG).show()
                            // On failure the result keeps the locally built recurrence set before
                            // the call.
                            loadingView.visibility = View.GONE
                        }))
    }

    /**
     * Set up the conflict view and its click listener. The view
     * is hidden when there are no errors.
     *
     * @param errors A list of error codes returned from the validate booking call.
     */
    private fun setupConflictLayout(errors: List<Int>?) {

        // Shows the conflict row only for a non-empty list; a null or empty list hides it, which
        // clears conflicts left by an earlier selection.
        val conflictLayout = findViewById<ViewGroup>(R.id.recurrence_conflict_layout)

        if (errors == null || errors.isEmpty()) {
            conflictLayout.visibility = View.GONE
            return
        }

        conflictLayout.visibility = View.VISIBLE
        val conflictView = findViewById<ViewGroup>(R.id.recurrence_selection_conflict)
        conflictView.findTextView(R.id.titleTextView).text = "See conflicts"
        conflictView.findViewById<ImageView>(R.id.extra_icon).visibility = View.VISIBLE
        conflictView.findViewById<View>(R.id.sectionBottomBorder).visibility = View.GONE

        val countText = conflictView.findViewById<TextView>(R.id.unreadCountTextView)
        countText.visibility = View.VISIBLE

        // The badge is capped: 73 errors show "50+", while 12 show "12".
        if (errors.size > 50) {
            countText.text = "50+"
        } else {
            countText.text = errors.size.toString()
        }

        // The listener is replaced on each call, so the dialog always gets the latest error list.
        conflictView.setOnClickListener {
            val fullDialog = RecurrenceConflictBottomFragment.newInstance(errors)
            fullDialog.show(supportFragmentManager, "dialog_fragment")
        }
    }

    // Removes the progress bar loading from all views.
    private fun removeAllLoading() {
        // Covers all eight rows, including Custom, which never shows a spinner of its own.
        neverLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        everyWeekdayLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        everyDayLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        everyWeekLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        every2WeekLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        everyMonthLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        everyYearLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        customLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
    }

    // Creates a [Flowable] for the booking validation to either be cancelled or for results to be observed.
    private fun validateBookingFlowable(bookingSpec: BookingPlanner.BookingSpec, bookingRecurrence: BookingRecurrence): Flowable<BookingCosts> {


        // this is an edit booking
        return if (bookingSpec.bookingId != null && bookingSpec.bookingId > 0) {
            // A positive bookingId means an existing booking, so validation is keyed by that id
            // instead of workspaces, account and allowance.
            val bookingId = bookingSpec.bookingId

            bookingsRepository.validateBooking(
                    startInSeconds = bookingSpec.startTimeInSeconds,
                    bookingId = bookingId,
                    durationInSecond = bookingSpec.durationInSeconds,
                    bookingRecurrence = bookingRecurrence,
                    changeMultipleBooking = true,
                    useBestPlan = false,
                    validateRecurrence = true)
        } else {
            // For a new booking the workspace ids come from the spec's costs and the account and
            // allowance from the payment plan; any of them is passed as null when its source is
            // missing.
            bookingsRepository.validateBooking(
                    workspacesIds = bookingSpec.costs?.workspaceIds,
                    accountId = bookingSpec.paymentMethod?.plan?.accountId,
                    startInSeconds = bookingSpec.startTimeInSeconds,
                    durationInSecond = bookingSpec.durationInSeconds,
                    allowanceId = bookingSpec.paymentMethod?.plan?.allowanceId,
                    bookingRecurrence = bookingRecurrence,
                    changeMultipleBooking = true,
                    useBestPlan = false,
                    validateRecurrence = true)
        }
    }

    /**
     * Holds the request code and launcher that other screens use to open this one.
     */
    companion object {

        /**
         * Callers use this to start the screen. The Custom row separately uses
         * RecurrenceCustomActivity.RECURRENCE_CUSTOM_REQUEST_CODE for the screen it launches.
         */
        const val RECURRENCE_SELECTION_REQUEST_CODE = 21
        /**
         * Starts the screen for a result; the caller gets the chosen recurrence under the
         * "bookingRecurrence" extra with RESULT_OK.
         */
        @JvmStatic
        fun start(activity: Activity, requestCode: Int, bookingSpecId: Int) {
            val intent = Intent(activity, RecurrenceSelectionActivity::class.java)
            // The same extra key is read in onCreate, so both must use
            // RoomListingActivity.EXTRA_BOOKING_SPEC_ID.
            intent.putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, bookingSpecId)

            // We don't show "Never" as an option when started from the booking edit screen.
            (activity as? BookingEditActivity)?.let {
                intent.putExtra("hide_never", true)
            }

            // Callers normally pass RECURRENCE_SELECTION_REQUEST_CODE here and match it in their
            // own onActivityResult.
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
