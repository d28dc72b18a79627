/*
 * Shows a booking's invitees in a read-only list. onCreate reads the participants and the
 * organizer's user id from the intent extras. It closes at once if the list is missing or empty,
 * and treats missing extras altogether as misuse. Otherwise the participants go to
 * BookingInviteesAdapter in read-only mode, with a listener that ignores every event.
 */
package prilatia.net.optixapp.activities.bookings

import android.os.Bundle

import java.util.ArrayList

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.BookingInviteesAdapter
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.utilities.illegalState
import prilatia.net.optixapp.widgets.WrapContentListView

/**
 * Helper activity to show all invitees of a booking
 */
class BookingInviteesActivity : GenericActivity() {

    /**
     * Extra keys that starting intents must use for the participant list and organizer id.
     */
    public companion object {
        const val PARTICIPANTS = "participants"
        const val ORGANIZER_USER_ID = "organizer_user_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_booking_invitees)

        val extras = intent?.extras
        if (extras != null) {
            setupDefaultToolbar(R.string.activityBookingDetailActivity_invitees)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_dark)

            val invitees = extras.getParcelableArrayList<Participant>(PARTICIPANTS)
            // -1 when the caller gave no organizer id.
            val organizerUserId = extras.getInt(ORGANIZER_USER_ID, -1)
            if (invitees != null && invitees.isNotEmpty()) {
                showInvitees(invitees, organizerUserId)
            } else {
                // Nothing to show, so the screen closes without rendering the list.
                finish()
            }
        } else {
            illegalState("You must pass participants in starter intent. Use OptixNavUtils.Booking starter methods")
        }

    }

    private fun showInvitees(invitees: ArrayList<Participant>, organizerUserId: Int) {
        val listView = findViewById<WrapContentListView>(R.id.booking_invitees_list_view)
        // The adapter's constructor takes an event listener; since the list is read-only, the stub
        // drops every click.
        val adapter = BookingInviteesAdapter(this, InviteesStub, invitees)
        adapter.setReadOnly(true)
        adapter.setOrganizerUserId(organizerUserId)
        listView.adapter = adapter
    }

    /**
     * Stub listener, does nothing.
     */
    private object InviteesStub: BookingInviteesAdapter.EditBookingEvent {
        override fun changeRecurrenceClicked() {
            // Empty
        }

        override fun inviteAttendeesClicked() {
            // Empty
        }

        override fun inviteOthersClicked() {
            // Empty
        }

        override fun removeAttendeeClicked(attendee: Participant) {
            // Empty
        }
    }

}
