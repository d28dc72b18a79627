/*
 * Lets the user tick several desks from the list of a booking spec and returns the id of the spec
 * that holds them. onCreate wires the list, the search filter and the done button, then builds the
 * presenter from the launching intent and attaches it. The presenter calls back through showDesks,
 * showError and confirmSelection. The ticks are stored on the list items' selected field rather
 * than in the views, and the done button reads them from there. confirmSelection ends the screen
 * with RESULT_OK and the new spec id as the result.
 */
package prilatia.net.optixapp.bookings.desk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.bookings.RoomListingActivity
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.handleBookingSpecError
import prilatia.net.optixapp.utilities.handleErrors
import prilatia.net.optixapp.utilities.loadCenterCrop

/** Picks several desks of the chosen area; the result is a new spec holding them. */
class MultiDeskSelectionActivity : GenericActivity(), MultiDeskSelectionContract.View {

    /**
     * Filled by the inject call in onCreate, so neither repository may be read before that line
     * runs.
     */
    @Inject lateinit var bookingsRepository: BookingsRepository
    @Inject lateinit var userRepository: UserRepository

    /**
     * Created last in onCreate because its callbacks use adapter and filter, which must already be
     * initialised when it attaches.
     */
    private lateinit var presenter: MultiDeskSelectionContract.Presenter
    private lateinit var adapter: DeskSelectionAdapter
    private lateinit var filter: DeskListFilter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_desk_selection)
        PrilatiaApplication.appComponent(this).inject(this)
        setupDefaultToolbar(R.string.desk_confirmation_several)
        recyclerView = findViewById(R.id.desksRecyclerView)
        adapter = DeskSelectionAdapter(this)
        // Maps the toggled checkbox back to its row through the RecyclerView and copies the state
        // onto that item. The takeIf skips a row with no adapter position (-1), which can happen
        // while the list is changing.
        adapter.itemCheckedListener = CompoundButton.OnCheckedChangeListener { button, checked ->
            recyclerView.findContainingViewHolder(button)?.adapterPosition?.takeIf { it >= 0 }?.let { adapter.items[it].selected = checked }
        }
        // A tap anywhere on the row toggles the row's checkbox, so the box and the checked
        // listener handle the change. The cast assumes every holder in this list is an
        // AbsDeskListAdapter.Holder.
        adapter.itemClickListener = View.OnClickListener { v ->
            recyclerView.findContainingViewHolder(v)?.let { (it as AbsDeskListAdapter.Holder).checkbox.toggle() }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        filter = DeskListFilter(adapter)
        // Only afterTextChanged acts: each finished edit of the search field passes the whole text
        // to the desk filter.
        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = filter.filter.filter(s)
        })
        findViewById<Button>(R.id.doneButton).setOnClickListener {
            // The ticked desks are taken from filter.originals() rather than from the adapter's
            // current items.
            val desks = filter.originals().filter { it.selected }
            // As a single desk booking, a booking of several desks needs at least one.
            if (desks.isEmpty()) Toast.makeText(this, R.string.desk_selection_none, Toast.LENGTH_SHORT).show()
            else presenter.selectDesksForBooking(desks)
        }
        // venueRepository is not declared here and comes from the base activity. The intent
        // carries the "bookingSpecId" extra that start() put in.
        presenter = MultiDeskSelectionPresenter(intent, venueRepository, bookingsRepository, userRepository)
        presenter.onViewAttached(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detached after super.onDestroy so the presenter stops calling into this finished view.
        presenter.onViewDetached()
    }

    /**
     * Replaces the whole list and redraws every row. resetState is called afterwards so the filter
     * works on the new list.
     */
    override fun showDesks(desks: List<AvailableResourceListItem>) {
        adapter.items = desks
        adapter.notifyDataSetChanged()
        filter.resetState()
    }

    override fun showError(error: Throwable) {
        // An expired spec gets its own handler. Every other error goes to the generic one.
        if (error is BookingSpecExpiredException) handleBookingSpecError(error) else handleErrors(error, null)
    }

    override fun confirmSelection(bookingSpecId: Int) {
        // The caller reads this id under RoomListingActivity.EXTRA_BOOKING_SPEC_ID in its
        // onActivityResult.
        setResult(RESULT_OK, Intent().putExtra(RoomListingActivity.EXTRA_BOOKING_SPEC_ID, bookingSpecId))
        finish()
    }

    /**
     * Rows show only a checkbox, a title and a thumbnail. The more button is hidden because
     * picking is the only action on this screen.
     */
    class DeskSelectionAdapter(context: Context) : AbsDeskListAdapter<AvailableResourceListItem>(context) {
        override fun onBind(holder: Holder, item: AvailableResourceListItem, payloads: List<Any>?) {
            // Set from the item on every bind, so a recycled row shows the state of its new item
            // and not the old one.
            holder.checkbox.isChecked = item.selected
            holder.titleTextView.text = item.availability.title
            holder.moreButton.visibility = View.GONE
            // A thumbnail is loaded only when its string starts with "http". Otherwise the image
            // view is left untouched.
            item.availability.image?.thumb?.takeIf { it.startsWith("http") }?.let { holder.imageView.loadCenterCrop(it) }
        }
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, requestCode: Int, bookingSpecId: Int) {
            // The spec id is sent under the literal key "bookingSpecId". The result comes back to
            // the caller under requestCode.
            activity.startActivityForResult(Intent(activity, MultiDeskSelectionActivity::class.java)
                    .putExtra("bookingSpecId", bookingSpecId), requestCode)
        }
    }
}
