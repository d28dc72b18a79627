/*
 * Backs a ListView of a booking's participants, built from a list, a read-only flag and the
 * organizer's user id; each setter redraws the rows. getView derives each row's name, status and
 * remove button from these fields. A tap on the remove icon goes to the screen's EditBookingEvent,
 * and the rows are redrawn after it.
 */
package prilatia.net.optixapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.dataModels.Participant;

/**
 * Rows of a booking's invitees with their answers; unless read-only, an invitee other than the
 * organizer can be removed.
 */
public class BookingInviteesAdapter extends BaseAdapter {

    /**
     * What an invitee list reports to its screen; a screen implements the calls it reacts to.
     */
    public interface EditBookingEvent {
        default void ParticpantSelected(Participant participant) {}

        default void changeRecurrenceClicked() {}

        default void inviteAttendeesClicked() {}

        default void inviteOthersClicked() {}

        default void removeAttendeeClicked(Participant attendee) {}
    }

    private final Context context;
    private final EditBookingEvent event;
    private ArrayList<Participant> participants;
    private boolean readOnly;
    /**
     * Stays -1 until setOrganizerUserId is called, so no row counts as the organizer before then.
     */
    private int organizerUserId = -1;

    public BookingInviteesAdapter(Context context, EditBookingEvent event, ArrayList<Participant> participants) {
        this.context = context;
        this.event = event;
        // A null list becomes empty, so getCount returns 0 instead of failing.
        this.participants = participants == null ? new ArrayList<Participant>() : participants;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        notifyDataSetChanged();
    }

    public void setOrganizerUserId(int organizerUserId) {
        this.organizerUserId = organizerUserId;
        notifyDataSetChanged();
    }

    public void updateParticipants(ArrayList<Participant> participants) {
        this.participants = participants;
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return participants.size();
    }

    @Override public Participant getItem(int position) {
        return participants.get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when offered; every field below is set on each call, so nothing
        // from a recycled row survives.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_booking_invitee, parent, false);
        final Participant participant = getItem(position);
        // With both names empty, the joined " " trims to an empty string and the row falls back to
        // the email.
        String name = (participant.firstname + " " + participant.lastname).trim();
        ((TextView) view.findViewById(R.id.titleTextView)).setText(name.isEmpty() ? participant.email : name);
        // userId > 0 keeps a participant with no user id, e.g. -1, from matching the default
        // organizerUserId of -1.
        boolean organizer = participant.userId > 0 && participant.userId == organizerUserId;
        ((TextView) view.findViewById(R.id.subtitleTextView)).setText(organizer
                ? context.getString(R.string.invitee_status_organizer) : statusText(participant.invitationStatus));
        View remove = view.findViewById(R.id.removeImageView);
        // The organizer can never be removed, and read-only mode hides removal on every row.
        remove.setVisibility(readOnly || organizer ? View.GONE : View.VISIBLE);
        // A fresh listener is attached on each bind so that it captures the participant now at
        // this position, not the one a recycled view last showed.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                event.ParticpantSelected(participant);
                notifyDataSetChanged();
            }
        });
        return view;
    }

    private String statusText(Participant.InvitationStatus status) {
        switch (status) {
            case ATTENDING: return context.getString(R.string.invitee_status_going);
            case NOT_ATTENDING: return context.getString(R.string.invitee_status_not_going);
            case MAYBE: return context.getString(R.string.invitee_status_maybe);
            // Any other status reads as pending.
            default: return context.getString(R.string.invitee_status_pending);
        }
    }
}
