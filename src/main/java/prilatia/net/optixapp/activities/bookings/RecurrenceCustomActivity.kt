/*
 * Lets the user build a custom repeat rule for a planned booking and checks it against the server
 * as it changes. The rule is made of a unit (days, weeks, months or years), an interval, weekday
 * or monthly choices and an end. On create it loads the planned booking by the id from the intent,
 * builds the pickers and rows from that spec and any passed-in recurrence, and subscribes to a
 * debounced signal stream. Every UI change calls validate, which after 400 ms of quiet rebuilds a
 * BookingRecurrence from the shared fields (picker values, selectedWeekDay, dayOfMonth,
 * weekOfMonth, until, occurrences) and sends it to the repository for validation. The latest rule
 * and its conflict list are kept as the activity result for the caller.
 */
package prilatia.net.optixapp.activities.bookings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.util.Calendar
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.widgets.ChipView

class RecurrenceCustomActivity : GenericActivity() {

    /**
     * Filled by appComponent.inject in onCreate; that must run before getBookingSpec uses the
     * repository.
     */
    @Inject
    lateinit var bookingsRepository: BookingsRepository

    /**
     * Repeat interval from the first picker, from 1 up to the current unit's maximum; it becomes
     * the interval of the built rule.
     */
    var firstPickerValue: Int = 0
    /**
     * Index of the unit picker: 0 days, 1 weeks, 2 months, 3 years. validateBooking maps it to
     * DAILY, WEEKLY, MONTHLY or YEARLY, and any other value to NEVER.
     */
    var secondPickerValue: Int = 0
    /**
     * Day of month for the monthly "on the Nth day" option; 0 means unset, and then no byMonthDay
     * entry is sent.
     */
    var dayOfMonth: Int = 0
    /**
     * Week of month for the monthly weekday options: 0 unset, 1 to 5 for the Nth weekday, -1 for
     * the last one. When non-zero it prefixes every byDay token, e.g. 3 with Tuesday gives 3TU.
     */
    var weekOfMonth: Int = 0
    /**
     * Holds only the debounced validation subscription, kept apart from disposable so that
     * clearing in-flight requests does not end the signal stream.
     */
    val busDisposable = CompositeDisposable()
    /**
     * Holds the initial load and the current validation request; validateBooking clears it before
     * each new request.
     */
    val disposable = CompositeDisposable()
    /**
     * Each emission is only a signal to revalidate; the string value is ignored.
     */
    var bus = PublishSubject.create<String>()
    /**
     * Stays -1 when the intent carries no spec id.
     */
    var bookingSpecId = -1
    /**
     * Selected weekdays as 0-based indices, 0 Sunday to 6 Saturday, in the order they were chosen;
     * turned into byDay tokens when validating.
     */
    val selectedWeekDay = java.util.ArrayList<Int>()
    /**
     * End date of the rule, from the passed recurrence or the end screen; -1 means none.
     */
    var until = -1
    /**
     * Occurrence count, from the passed recurrence or the end screen; -1 means none. When both
     * this and until are set, the end row shows the count.
     */
    var occurrences = -1

    /**
     * Row of weekday chips, visible only for the weeks unit; the month section below is shown only
     * for months.
     */
    lateinit var repeatWeekSelectionLayout: ViewGroup
    lateinit var repeatMonthSelectionLayout: ViewGroup

    companion object {

        const val RECURRENCE_CUSTOM_REQUEST_CODE = 22

        /**
         * Opens the screen for a result. The optional recurrence is stored under the same
         * "recurrence" key that setupLayout and setupEndLayout read, and there it takes priority
         * over the spec's own recurrence.
         */
        @JvmStatic
        fun start(activity: Activity, requestCode: Int, bookingSpecId: Int, bookingRecurrence: BookingRecurrence?) {
            val intent = Intent(activity, RecurrenceCustomActivity::class.java)
            intent.putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, bookingSpecId)
            bookingRecurrence?.let {
                intent.putExtra("recurrence", it)
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recurrence_custom)
        // Injection must come before getBookingSpec, which uses bookingsRepository.
        appComponent.inject(this)
        setupDefaultToolbar("Custom")
        // Both sections are looked up here so that setupLayout and the picker listeners can toggle
        // them once the spec arrives.
        repeatWeekSelectionLayout = findViewById(R.id.repeatDaySelectionLayout)
        repeatMonthSelectionLayout = findViewById(R.id.repeatMonthSelectionLayout)
        bookingSpecId = intent.getIntExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, -1)
        // initiateBus must be subscribed before any validate call, since a PublishSubject drops
        // signals sent while it has no subscriber.
        getBookingSpec()
        initiateBus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing both composites drops a pending debounced signal and any in-flight load or
        // validation, so their callbacks no longer reach the views.
        busDisposable.dispose()
        disposable.dispose()
    }

    private fun setupLayout(bookingSpec: BookingPlanner.BookingSpec) {
        // A recurrence from the intent wins over the one on the spec. When neither exists this is
        // null, and the screen starts as a weekly rule on the start day.
        val bookingRecurrence: BookingRecurrence? = intent.getParcelableExtra<BookingRecurrence>("recurrence")
                ?: bookingSpec.recurrence
        // The venue time zone comes from the first workspace of the selected resource, or the
        // default venue zone when there is none; the start weekday is read in this zone.
        val timeZone = if (bookingSpec.selectedResource?.workspaces != null && bookingSpec.selectedResource?.workspaces!!.size > 0) {
            val venueLocation = VenueLocation.getLocationFromWorkspaceId(bookingSpec.selectedResource?.workspaces!![0].resourceId)
            AppUtil.getVenueTimezone(this, venueLocation)
        } else {
            AppUtil.getVenueTimezone(this)
        }
        val startTimeInSeconds = bookingSpec.startTimeInSeconds!!
        // Lowered by one so it compares with the 0-based chip indices used in
        // setupRepeatWeekLayout.
        val startDayOfWeek = AppUtil.getDayOfWeek(this, startTimeInSeconds, timeZone) - 1
        val firstTimePicker = findViewById<NumberPicker>(R.id.firstTimePicker)
        firstTimePicker.minValue = 1
        firstTimePicker.maxValue = 100
        // Only the interval changes here, so any weekday or monthly choices are kept.
        firstTimePicker.setOnValueChangedListener { picker, oldVal, newVal ->
            firstPickerValue = newVal
            validate()
        }
        // Default interval of 1 until a passed recurrence with a larger interval overrides it
        // below.
        firstPickerValue = 1
        val secondTimePicker = findViewById<NumberPicker>(R.id.secondTimePicker)
        secondTimePicker.minValue = 0
        secondTimePicker.maxValue = 3
        secondTimePicker.displayedValues = arrayOf("Days", "Weeks", "Months", "Years")
        secondTimePicker.value = 1
        // Changing the unit drops all weekday and monthly choices, then sets the interval range
        // for the new unit: 1000 days, 520 weeks, 120 months or 10 years.
        secondTimePicker.setOnValueChangedListener { picker, oldVal, newVal ->
            resetSettings()
            when (newVal) {
                0 -> {
                    firstTimePicker.maxValue = 1000
                    removeWeekAndMonthLayout()
                }
                1 -> {
                    firstTimePicker.maxValue = 520
                    setupRepeatWeekLayout(startDayOfWeek, bookingRecurrence)
                }
                2 -> {
                    firstTimePicker.maxValue = 120
                    setupRepeatMonthLayout(bookingSpec)
                }
                else -> {
                    firstTimePicker.maxValue = 10
                    removeWeekAndMonthLayout()
                }
            }
            // Keeps the interval inside the new range, e.g. 50 weeks switched to years becomes 10.
            firstPickerValue = Math.min(firstPickerValue, firstTimePicker.maxValue)
            firstTimePicker.value = firstPickerValue
            secondPickerValue = newVal
            validate()
        }
        // Weeks is the starting unit, matching secondTimePicker.value set above.
        secondPickerValue = 1
        // Restores a passed rule. Setting NumberPicker.value in code does not fire the change
        // listener, so this block repeats the listener's per-unit work itself. A null interval or
        // an interval of 1 keeps the default of 1.
        if (bookingRecurrence != null) {
            if (bookingRecurrence.interval != null && bookingRecurrence.interval!! > 1) {
                firstPickerValue = bookingRecurrence.interval!!
                firstTimePicker.value = firstPickerValue
            }
            when {
                bookingRecurrence.freq == RecurrenceFrequency.DAILY -> {
                    firstTimePicker.maxValue = 1000
                    secondPickerValue = 0
                    removeWeekAndMonthLayout()
                }
                // Weekday chips are preselected from the rule's byDay tokens.
                bookingRecurrence.freq == RecurrenceFrequency.WEEKLY -> {
                    firstTimePicker.maxValue = 520
                    secondPickerValue = 1
                    setupRepeatWeekLayout(startDayOfWeek, bookingRecurrence)
                }
                // The monthly rows start with nothing chosen; dayOfMonth and weekOfMonth stay 0
                // until a row is tapped.
                bookingRecurrence.freq == RecurrenceFrequency.MONTHLY -> {
                    firstTimePicker.maxValue = 120
                    secondPickerValue = 2
                    setupRepeatMonthLayout(bookingSpec)
                }
                bookingRecurrence.freq == RecurrenceFrequency.YEARLY -> {
                    firstTimePicker.maxValue = 10
                    secondPickerValue = 3
                    removeWeekAndMonthLayout()
                }
            }
            secondTimePicker.value = secondPickerValue
            // Set again after maxValue is raised. The earlier assignment was clamped to the
            // starting range of 100, e.g. a weekly interval of 300 would have shown as 100.
            firstTimePicker.value = firstPickerValue
        } else {
            // With no rule to restore, the weekday row preselects the booking's start day.
            setupRepeatWeekLayout(startDayOfWeek, bookingRecurrence)
        }
        // The end and conflict rows are built last, then one validation is queued so that the
        // starting rule is checked.
        setupEndLayout(bookingSpec)
        setupConflictLayout(null, false)
        validate()
    }

    private fun removeWeekAndMonthLayout() {
        repeatWeekSelectionLayout.visibility = View.GONE
        repeatMonthSelectionLayout.visibility = View.GONE
    }

    /**
     * Builds one chip per weekday, indexed 0 Sunday to 6 Saturday, and records the selected ones
     * in selectedWeekDay.
     */
    private fun setupRepeatWeekLayout(startDayOfWeek: Int, recurrence: BookingRecurrence?) {
        // Clearing first keeps selectedWeekDay in step with the freshly built chips.
        resetSettings()
        repeatWeekSelectionLayout.visibility = View.VISIBLE
        repeatMonthSelectionLayout.visibility = View.GONE
        val flexboxLayout = findViewById<ViewGroup>(R.id.flexboxLayout)
        flexboxLayout.removeAllViews()
        val dates = listOf("S", "M", "T", "W", "T", "F", "S")
        dates.forEachIndexed { index, s ->
            val view = ChipView(this, s, ChipView.ChipType.CHIP_TYPE_DATE_FILTER)
            // Without byDay in the rule, only the booking's start weekday is selected.
            if (recurrence == null || recurrence.byDay == null || recurrence.byDay!!.size == 0) {
                if (index == startDayOfWeek) {
                    this@RecurrenceCustomActivity.selectedWeekDay.add(index)
                    view.chipSelected = true
                }
            } else {
                // Tokens are matched with contains, so week-prefixed tokens such as 2TU or -1TU
                // also select the Tuesday chip.
                recurrence.byDay?.forEach {
                    if (it.contains("SU") && index == 0) {
                        this@RecurrenceCustomActivity.selectedWeekDay.add(index)
                        view.chipSelected = true
                    } else if (it.contains("MO") && index == 1) {
                        this@RecurrenceCustomActivity.selectedWeekDay.add(index)
                        view.chipSelected = true
                    } else if (it.contains("TU") && index == 2) {
                        this@RecurrenceCustomActivity.selectedWeekDay.add(index)
                        view.chipSelected = true
                    } else if (it.contains("WE") && index == 3) {
                        this@RecurrenceCustomActivity.selectedWeekDay.add(index)
                        view.chipSelected = true
                    } else if (it.contains("TH") && index == 4) {
                        this@RecurrenceCustomActivity.selectedWeekDay.add(index)
                        view.chipSelected = true
                    } else if (it.contains("FR") && index == 5) {
                        this@RecurrenceCustomActivity.selectedWeekDay.add(index)
                        view.chipSelected = true
                    } else if (it.contains("SA") && index == 6) {
                        this@RecurrenceCustomActivity.selectedWeekDay.add(index)
                        view.chipSelected = true
                    }
                }
            }
            view.setOnChipListener(object : ChipView.ChipActionListener {

                override fun onChipClicked(title: String, type: ChipView.ChipType) {
                    // At least one weekday must stay selected: tapping the last selected chip only
                    // shows a toast and leaves it on.
                    if (view.chipSelected) {
                        if (selectedWeekDay.size == 1) {
                            Toast.makeText(applicationContext, "You must select at least one day of the week.", Toast.LENGTH_LONG).show()
                        } else {
                            // On this Int list, remove drops the element equal to index rather
                            // than the item at that position, so the tapped weekday is removed
                            // whatever order the days were chosen in.
                            this@RecurrenceCustomActivity.selectedWeekDay.remove(index)
                            view.chipSelected = false
                        }
                    } else {
                        this@RecurrenceCustomActivity.selectedWeekDay.add(index)
                        view.chipSelected = true
                    }
                    // Every toggle queues a revalidation.
                    validate()
                }

                override fun onChipAddClicked(title: String) {}
                override fun onChipDeleteClicked(title: String) {}
            })
            flexboxLayout.addView(view as View)
        }
    }

    /**
     * Offers monthly options for the booking's start date in the venue time zone: the same day
     * number, the same Nth weekday, and the last such weekday when no later one fits in the month.
     */
    private fun setupRepeatMonthLayout(bookingSpec: BookingPlanner.BookingSpec) {
        resetSettings()
        repeatWeekSelectionLayout.visibility = View.GONE
        repeatMonthSelectionLayout.visibility = View.VISIBLE
        val timeZone = if (bookingSpec.selectedResource?.workspaces != null && bookingSpec.selectedResource?.workspaces!!.size > 0) {
            val venueLocation = VenueLocation.getLocationFromWorkspaceId(bookingSpec.selectedResource?.workspaces!![0].resourceId)
            AppUtil.getVenueTimezone(this, venueLocation)
        } else {
            AppUtil.getVenueTimezone(this)
        }
        val aCalendar = AppUtil.getCalendarInstance(timeZone)
        // The start time is in seconds, while the calendar takes milliseconds.
        aCalendar.timeInMillis = bookingSpec.startTimeInSeconds!! * 1000L
        val maxDaysInMonth = aCalendar.getMaximum(Calendar.DAY_OF_MONTH)
        val dayOfMonth = aCalendar.get(Calendar.DAY_OF_MONTH)
        // Calendar weekday, 1 Sunday to 7 Saturday; the click handlers subtract one to get the
        // chip index.
        val data = aCalendar.get(Calendar.DAY_OF_WEEK)

        // Which occurrence of this weekday in the month the date is, e.g. the 15th gives ceil(15 /
        // 7.0) = 3, the third; the 7th gives 1 and the 29th gives 5.
        val weekOfMonth = Math.ceil(dayOfMonth / 7.0).toInt()
        val dayBasedMonthSelection = findViewById<ViewGroup>(R.id.recurrence_day_based_month_selection)
        val dayBasedMonthSelectionTitleTextView = findTextView(dayBasedMonthSelection, R.id.titleTextView)
        val oneIconExtraVisisble = dayBasedMonthSelection.findViewById<View>(R.id.extra_icon)
        oneIconExtraVisisble.background = ContextCompat.getDrawable(this, R.drawable.ic_check_black_24dp)
        dayBasedMonthSelectionTitleTextView.text = "On the ${AppUtil.ordinal(dayOfMonth)} day each month"

        val weekBasedMonthSelection = findViewById<ViewGroup>(R.id.recurrence_week_based_month_selection)
        val weekBasedMonthSelectionTitleTextView = findTextView(weekBasedMonthSelection, R.id.titleTextView)
        val twoIconExtraVisisble = weekBasedMonthSelection.findViewById<View>(R.id.extra_icon)
        twoIconExtraVisisble.background = ContextCompat.getDrawable(this, R.drawable.ic_check_black_24dp)
        weekBasedMonthSelectionTitleTextView.text = "On every ${AppUtil.ordinalString(weekOfMonth)} ${AppUtil.dayOfWeekString(this, data)}"
        // Day-based choice: only dayOfMonth is set, so the rule carries byMonthDay and an empty
        // byDay.
        dayBasedMonthSelection.setOnClickListener {
            resetSettings()
            this.dayOfMonth = dayOfMonth
            val oneIconExtraVisisble = dayBasedMonthSelection.findViewById<View>(R.id.extra_icon)
            oneIconExtraVisisble.visibility = View.VISIBLE
            val twoIconExtraVisisble = weekBasedMonthSelection.findViewById<View>(R.id.extra_icon)
            twoIconExtraVisisble.visibility = View.GONE
            validate()
        }
        // Weekday-based choice: one weekday plus its week number, which validateBooking turns into
        // a token such as 3TU.
        weekBasedMonthSelection.setOnClickListener {
            resetSettings()
            selectedWeekDay.add(data - 1)
            this.weekOfMonth = weekOfMonth
            val oneIconExtraVisisble = dayBasedMonthSelection.findViewById<View>(R.id.extra_icon)
            oneIconExtraVisisble.visibility = View.GONE
            val twoIconExtraVisisble = weekBasedMonthSelection.findViewById<View>(R.id.extra_icon)
            twoIconExtraVisisble.visibility = View.VISIBLE
            validate()
        }
        val div = weekBasedMonthSelection.findViewById<View>(R.id.sectionBottomBorder)
        div.visibility = View.GONE
        // The last-weekday row appears only when the same weekday a week later falls past the
        // month's actual length, e.g. the 25th of a 31-day month gives 32 > 31.
        if (dayOfMonth + 7 > aCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            val lastWeekSelectionLayout = findViewById<ViewGroup>(R.id.recurrence_last_week_month_selection)
            lastWeekSelectionLayout.visibility = View.VISIBLE
            // Sets weekOfMonth to -1, which validateBooking writes as a prefix, e.g. -1FR.
            lastWeekSelectionLayout.setOnClickListener {
                selectedWeekDay.clear()
                selectedWeekDay.add(data - 1)
                this.weekOfMonth = -1
                validate()
            }
            val lastWeekSelectionTitleTextView = findTextView(lastWeekSelectionLayout, R.id.titleTextView)
            lastWeekSelectionTitleTextView.text = "On the last ${AppUtil.dayOfWeekString(this, data)}"
            val div = weekBasedMonthSelection.findViewById<View>(R.id.sectionBottomBorder)
            div.visibility = View.GONE
            val div2 = weekBasedMonthSelection.findViewById<View>(R.id.sectionBottomBorder)
            div2.visibility = View.VISIBLE
        }
    }

    /**
     * Called with the spec on first layout and with null after the end screen returns. With null
     * no recurrence is read, so the until and occurrences just received stay in place.
     */
    private fun setupEndLayout(bookingSpec: BookingPlanner.BookingSpec?) {
        val bookingRecurrence = bookingSpec?.let { intent.getParcelableExtra<BookingRecurrence>("recurrence") ?: it.recurrence }

        val end = findViewById<ViewGroup>(R.id.recurrence_selection_end)
        val recurrenceSelectionEnd = end as View
        val endTextView = findTextView(recurrenceSelectionEnd, R.id.titleTextView)
        // A missing count or until becomes -1.
        if (bookingRecurrence != null) {
            occurrences = bookingRecurrence.count ?: -1
            until = bookingRecurrence.until ?: -1
        }
        // Occurrences take precedence over until when both are positive; with neither, the rule
        // does not end.
        if (occurrences > 0) {
            endTextView.text = "Ends after $occurrences occurrences"
        } else if (until > 0) {
            endTextView.text = "Ends on ${AppUtil.dateStringLongMMMD_YYYY(this, until)}"
        } else {
            endTextView.text = "Does not end"
        }
        // The end screen's result arrives in onActivityResult.
        end.setOnClickListener {
            RecurrenceEndActivity.start(this, RecurrenceEndActivity.RECURRENCE_END_REQUEST_CODE, bookingSpecId)
        }
        val iconImageView = recurrenceSelectionEnd.findImageView(R.id.extra_icon)
        iconImageView.visibility = View.VISIBLE
        end.findViewById<View>(R.id.sectionBottomBorder).visibility = View.GONE
    }

    /**
     * Shows one of three states: loading, a conflict count with a tappable list, or no conflicts.
     */
    private fun setupConflictLayout(recurrenceError: List<Int>?, isLoading: Boolean) {
        val end = findViewById<ViewGroup>(R.id.recurrence_selection_conflict)
        val recurrenceSelectionEnd = end as View
        val conflictTextView = findTextView(recurrenceSelectionEnd, R.id.titleTextView)
        val iconImageView = end.findViewById<ImageView>(R.id.extra_icon)
        val unreadCountTextView = end.findViewById<TextView>(R.id.unreadCountTextView)
        val loadingProgressBar = end.findViewById<View>(R.id.progressCircleView) as ProgressBar
        end.findViewById<View>(R.id.sectionBottomBorder).visibility = View.GONE

        // Loading is shown while validateBooking waits for the server.
        if(isLoading) {
            conflictTextView.text = "Loading..."
            loadingProgressBar.visibility = View.VISIBLE
            iconImageView.visibility = View.GONE
            unreadCountTextView.visibility = View.GONE
        } else if (recurrenceError != null && recurrenceError.size > 0) {
            conflictTextView.text = "See conflicts"
            loadingProgressBar.visibility = View.GONE
            iconImageView.visibility = View.VISIBLE
            unreadCountTextView.visibility = View.VISIBLE
            // The badge shows at most 50, then 50+; the sheet still receives the full list.
            if (recurrenceError.size > 50) {
                unreadCountTextView.text = "50+"
            } else {
                unreadCountTextView.text = recurrenceError.size.toString()
            }
            end.setOnClickListener {
                RecurrenceConflictBottomFragment.newInstance(recurrenceError).show(supportFragmentManager, "dialog_fragment")
            }
        } else {
            conflictTextView.text = "No conflicts"
            loadingProgressBar.visibility = View.GONE
            iconImageView.visibility = View.GONE
            unreadCountTextView.visibility = View.GONE
            // Tapping with no conflicts still opens the sheet, with an empty list.
            end.setOnClickListener {
                RecurrenceConflictBottomFragment.newInstance(arrayListOf<Int>()).show(supportFragmentManager, "dialog_fragment")
            }
        }
    }

    /**
     * Clears every unit-specific choice. It is called when the unit changes, when a chip row is
     * rebuilt and when a day- or week-based monthly row is tapped, so choices from another unit
     * are not carried over.
     */
    private fun resetSettings() {
        selectedWeekDay.clear()
        dayOfMonth = 0
        weekOfMonth = 0
    }

    /**
     * Loads the planned booking once to build the screen; the subscription is held in disposable
     * together with later validation requests.
     */
    private fun getBookingSpec() {
        disposable.addAll(
                bookingsRepository.getPlannedBooking(this.bookingSpecId)
                        .observeOnMain()
                        .subscribe({ bookingSpec ->
                            setupLayout(bookingSpec)
                        }, { error ->
                            // Errors are reported with a message, and no layout is set up
                            Toast.makeText(this, "Could not load booking" + (error.message?.let { ": $it" } ?: ""), Toast.LENGTH_LONG).show()
                        })
        )
    }

    /**
     * Called after every change; many calls within 400 ms lead to a single validation.
     */
    fun validate() {
        bus.onNext("")
    }

    /**
     * debounce waits for 400 ms without a new signal and then emits once. The result is moved to
     * the main thread because validateBooking touches views and fields. An error ends this
     * subscription, after which validate no longer triggers checks.
     */
    private fun initiateBus() {
        busDisposable.addAll(
                bus.toFlowable(BackpressureStrategy.BUFFER)
                        .debounce(400, TimeUnit.MILLISECONDS)
                        .observeOnMain()
                        .subscribe({ _ ->
                            validateBooking()
                        }, { error ->
                            Toast.makeText(this, "validation error: ${error.message}", Toast.LENGTH_LONG).show()
                        })
        )
    }

    /**
     * Rebuilds the rule from the current fields, stores it as the result and asks the server to
     * validate it for a freshly reloaded spec.
     */
    private fun validateBooking() {
        RxUtils.clear(disposable)//Clear existing call

        // Shows loading until the response or an error replaces it.
        setupConflictLayout(null, true)
        disposable.addAll(
                bookingsRepository.getPlannedBooking(this.bookingSpecId)
                        .flatMap { spec ->
                            val freq = if (secondPickerValue == 0) {
                                RecurrenceFrequency.DAILY
                            } else if (secondPickerValue == 1) {
                                RecurrenceFrequency.WEEKLY
                            } else if (secondPickerValue == 2) {
                                RecurrenceFrequency.MONTHLY
                            } else if (secondPickerValue == 3) {
                                RecurrenceFrequency.YEARLY
                            } else {
                                RecurrenceFrequency.NEVER
                            }
                            val interval = firstPickerValue
                            // Weekday indices become two-letter codes, e.g. [1, 3] gives MO, WE;
                            // any index outside 0 to 6 is skipped.
                            val byDay = arrayListOf<String>()
                            selectedWeekDay.forEach {
                                when (it) {
                                    0 -> {
                                        byDay.add("SU")
                                    }
                                    1 -> {
                                        byDay.add("MO")
                                    }
                                    2 -> {
                                        byDay.add("TU")
                                    }
                                    3 -> {
                                        byDay.add("WE")
                                    }
                                    4 -> {
                                        byDay.add("TH")
                                    }
                                    5 -> {
                                        byDay.add("FR")
                                    }
                                    6 -> {
                                        byDay.add("SA")
                                    }
                                }
                            }
                            // For monthly weekday rules the plain codes are replaced by
                            // week-prefixed ones, e.g. weekOfMonth 2 with Tuesday gives 2TU, and
                            // -1 gives -1TU.
                            if (weekOfMonth == -1 || weekOfMonth > 0) {
                                byDay.clear()
                                selectedWeekDay.forEach {
                                    when (it) {
                                        0 -> {
                                            byDay.add("${weekOfMonth}SU")
                                        }
                                        1 -> {
                                            byDay.add("${weekOfMonth}MO")
                                        }
                                        2 -> {
                                            byDay.add("${weekOfMonth}TU")
                                        }
                                        3 -> {
                                            byDay.add("${weekOfMonth}WE")
                                        }
                                        4 -> {
                                            byDay.add("${weekOfMonth}TH")
                                        }
                                        5 -> {
                                            byDay.add("${weekOfMonth}FR")
                                        }
                                        6 -> {
                                            byDay.add("${weekOfMonth}SA")
                                        }
                                    }
                                }
                            }
                            // byMonthDay holds at most the one chosen day, and stays empty while
                            // dayOfMonth is 0.
                            val byMonthDay = arrayListOf<Int>()
                            if (dayOfMonth != 0) {
                                byMonthDay.add(dayOfMonth)
                            }
                            // Count and until are passed as -1 when unset.
                            val recurrence = BookingRecurrence("", freq, interval, occurrences, until, byMonthDay, byDay, "")
                            val intent = Intent()
                            intent.putExtra("recurrence", recurrence)
                            // The built rule is stored as the result before the server answers, so
                            // the caller receives it even if validation fails or the user leaves
                            // first.
                            setResult(Activity.RESULT_OK, intent)
                            validateBookingFlowable(spec, recurrence)
                        }
                        .observeOnMain()
                        .subscribe({ costs ->
                            setupConflictLayout(costs.recurrenceError, false)
                            // On success the result is replaced with the server's recurrence and
                            // the conflict list, which is sent as an int array and is empty when
                            // there are no conflicts.
                            val intent = Intent()
                            intent.putExtra("errors", costs.recurrenceError?.toIntArray() ?: intArrayOf())
                            intent.putExtra("recurrence", costs.recurrence)
                            setResult(Activity.RESULT_OK, intent)
                        }, { error ->
                            setupConflictLayout(null, false)
                            // On failure the conflict row goes back to no conflicts, and the
                            // earlier result with the built rule stays set.
                            Toast.makeText(this, "validation error: ${error.message}", Toast.LENGTH_LONG).show()
                        }))
    }

    /**
     * An existing booking (positive bookingId) is validated by its id alone. A new one sends its
     * workspaces and the payment plan's account and allowance ids instead. Both pass the same
     * start, duration and rule.
     */
    private fun validateBookingFlowable(spec: BookingPlanner.BookingSpec, bookingRecurrence: BookingRecurrence): Flowable<BookingCosts> {
        return if (spec.bookingId != null && spec.bookingId!! > 0) {
            bookingsRepository.validateBooking(null, null, spec.startTimeInSeconds, spec.bookingId!!, spec.durationInSeconds, null, bookingRecurrence, true, false, true)
        } else {
            bookingsRepository.validateBooking(spec.costs?.workspaceIds, spec.paymentMethod?.plan?.accountId, spec.startTimeInSeconds, null, spec.durationInSeconds, spec.paymentMethod?.plan?.allowanceId, bookingRecurrence, true, false, true)
        }
    }

    /**
     * Only an OK result from the end screen is used; a cancel keeps the previous end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RecurrenceEndActivity.RECURRENCE_END_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Each value falls back to -1 when absent, which means that end type is not set.
                until = data?.getIntExtra("until", -1) ?: -1
                occurrences = data?.getIntExtra("occurrences", -1) ?: -1
                // Passing null makes setupEndLayout show these values instead of rereading the
                // intent's recurrence.
                setupEndLayout(null)
                validate()
            }
        }
    }
}
