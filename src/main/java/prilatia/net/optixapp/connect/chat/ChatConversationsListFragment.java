/*
 * Displays a searchable list of chat conversations in a RecyclerView and reports taps to the host
 * activity. The injected view model is attached in onResume and detached in onPause. While
 * attached, it pushes lists into showConversations, which hands them to the inner adapter. The
 * adapter keeps the full list plus a filtered copy, and every visible row comes from that copy.
 * Each row's tap goes through one shared listener that maps the view back to its adapter position
 * and forwards that conversation to the activity.
 */
package prilatia.net.optixapp.connect.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.bookings.active.ActiveBookingActivity;
import prilatia.net.optixapp.connect.di.ConnectInjector;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.InitialAvatarImage;
import prilatia.net.optixapp.widgets.CircleImageView;
import prilatia.net.optixapp.widgets.DividerItemDecoration;

public class ChatConversationsListFragment extends Fragment implements ChatConversationsLifecycle.View {

    private RecyclerView recyclerView;
    private ChatConversationsListAdapter adapter;
    private View emptyView;
    /**
     * Filled by ConnectInjector.inject in onActivityCreated, so it is still null before then;
     * onResume is the first method here that uses it.
     */
    @Inject
    ChatConversationsViewModel viewModel;

    /**
     * Null when the host activity does not implement ConversationClickListener, in which case taps
     * are ignored.
     */
    private ConversationClickListener clickListener;

    public static ChatConversationsListFragment instance() {
        return new ChatConversationsListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast decides whether taps are reported; a host that does not implement the interface
        // is accepted, not rejected.
        try {
            clickListener = (ConversationClickListener) activity;
        } catch (ClassCastException e) {

            clickListener = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_conversations, container, false);
        recyclerView = v.findViewById(R.id.recyclerView);
        emptyView = v.findViewById(R.id.emptyLayout);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Injection must happen before onResume attaches the view model, and onActivityCreated
        // runs before onResume in the fragment lifecycle.
        ConnectInjector.inject(this);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.list_divider)));

        if ((getActivity()) instanceof ActiveBookingActivity) {
            ((ActiveBookingActivity)getActivity()).getBottomSheetDelegate().
                    setSheetOffsetForScrollableElement(recyclerView);
        }
        // Created here, before onResume attaches the view model, so the adapter already exists
        // when showConversations can first be called.
        adapter = new ChatConversationsListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onViewAttached(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.onViewDetached();
    }

    @Override
    public void showConversations(List<ChatConversation> conversations) {
        // An empty list reveals the empty view and leaves the adapter as it is; a non-empty list
        // hides the empty view and replaces the adapter's data, which is then refiltered by the
        // current query.
        if (conversations.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            adapter.setConversations(conversations);
        }
    }

    /**
     * The query is remembered by the adapter and reapplied whenever new conversations arrive.
     */
    public void filterResultsWithString(String queryString) {

        adapter.setQueryString(queryString);
    }


    /**
     * Positions always index displayConversations, the filtered subset, while conversations holds
     * the last full set from the view model.
     */
    private final class ChatConversationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;
        private final List<ChatConversation> conversations;
        private final List<ChatConversation> displayConversations;
        private String query = "";

        ChatConversationsListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.conversations = new ArrayList<>();
            this.displayConversations = new ArrayList<>();
        }

        void setQueryString(String queryString) {

            query = queryString;
            displayConversations.clear();

            // An empty query takes the else branch and shows everything; a spaces-only query such
            // as "  " enters the loop, but it trims to "" and contains("") is true for every name,
            // so it also shows everything.
            if (!TextUtils.isEmpty(queryString) || !"".equals(queryString.trim())) {

                for (ChatConversation conversation: conversations) {

                    // Both sides are lowercased but only the query is trimmed, so "ann " matches
                    // the name "Joanna".
                    if (conversation.getName().toLowerCase().contains(queryString.toLowerCase().trim())) {

                        displayConversations.add(conversation);
                    }
                }
            } else {
                displayConversations.addAll(conversations);
            }

            notifyDataSetChanged();
        }

        void setConversations(List<ChatConversation> conversations) {
            this.conversations.clear();
            this.conversations.addAll(conversations);
            // Reapplies the saved query so new data is filtered the same way as the old, and
            // rebuilds displayConversations.
            setQueryString(query);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.list_item_w_avatar_title_subtitle, parent, false);

            RelativeLayout contentLayout = v.findViewById(R.id.contentLayout);
            // Add the date text view to this layout.
            v.setOnClickListener(itemClickListener);
            TextView dateTextView = new TextView(context);
            // The id must be set before the holder is constructed, because
            // ChatConversationsViewHolder finds the date view by this id.
            dateTextView.setId(R.id.dateTextView);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            dateTextView.setLayoutParams(params);
            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            dateTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary));
            contentLayout.addView(dateTextView);

            return new ChatConversationsViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatConversation conversation = getItemByPosition(position);
            ChatConversationsViewHolder viewHolder = (ChatConversationsViewHolder) holder;

            viewHolder.titleTextView.setText(conversation.getName());
            viewHolder.subtitleTextView.setText(conversation.getLastMessage());
            viewHolder.dateTextView.setText(getCreatedAtFormatted(conversation.getCreated()));

            int titleMessageColor;
            int dateColor;
            int typeFaceStyle;
            // Any unread message makes the row bold with a primary-coloured date; zero unread
            // gives normal weight and secondary colours.
            if (conversation.getUnreadMessagesCount() > 0) {
                titleMessageColor = ContextCompat.getColor(context, R.color.black_primary);
                dateColor = ContextCompat.getColor(context, R.color.colorPrimary);
                typeFaceStyle = Typeface.BOLD;
            } else {
                titleMessageColor = ContextCompat.getColor(context, R.color.black_secondary);
                dateColor = ContextCompat.getColor(context, R.color.black_secondary);
                typeFaceStyle = Typeface.NORMAL;
            }

            viewHolder.titleTextView.setTypeface(null, typeFaceStyle);
            viewHolder.subtitleTextView.setTypeface(null, typeFaceStyle);
            viewHolder.dateTextView.setTypeface(null, typeFaceStyle);
            viewHolder.subtitleTextView.setTextColor(titleMessageColor);
            viewHolder.dateTextView.setTextColor(dateColor);

            // A blank image, or one naming the sd_avatar_blue.png default, is drawn as initials
            // instead; otherwise the image URL is loaded with the sd_avatar_blue drawable passed
            // along.
            if (!TextUtils.isEmpty(conversation.getImage()) && !conversation.getImage().contains("sd_avatar_blue.png")) {
                AppUtil.loadImage(context, viewHolder.avatarImageView, conversation.getImage(),
                        R.drawable.sd_avatar_blue, null, null);

            } else {
                String[] splitName = User.splitFullName(conversation.getName());

                // If the name cannot be split, this branch sets no avatar.
                if (splitName != null) {

                    // With two or more name parts, the first two feed the initials; otherwise only
                    // the first does. The chat person's id, a 40dp pixel size and 14 go to the
                    // bitmap builder.
                    if (splitName.length >= 2) {
                        viewHolder.avatarImageView.setImageBitmap(InitialAvatarImage.getBitmapFromInitial(
                                context, conversation.getChatPersonUserId(), User.getInitial(splitName[0], splitName[1], null),
                                AppUtil.dpToPixel(40.0F), 14));
                    } else {
                        viewHolder.avatarImageView.setImageBitmap(InitialAvatarImage.getBitmapFromInitial(
                                context, conversation.getChatPersonUserId(), User.getInitial(splitName[0], null, null),
                                AppUtil.dpToPixel(40.0F), 14));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {

            return displayConversations.size();
        }

        public ChatConversation getItemByPosition(int position) {

            return displayConversations.get(position);
        }

        /**
         * Chooses a format by age. Today gives a time built from the minutes-of-day value, exactly
         * one day back gives the yesterday string, and anything older gives a weekday-month-day
         * date. The today check and the date use the default time zone.
         */
        private String getCreatedAtFormatted(int createdAt) {
            TimeZone tz = TimeZone.getDefault();
            if (AppUtil.isToday(getContext(), createdAt, tz)) {

                int tsMinutesOfDay = AppUtil.getDayMinutes(getContext(), createdAt, tz);
                return AppUtil.timeString(context, tsMinutesOfDay);
            } else if (AppUtil.daysSinceToday(getContext(), createdAt) == 1) {
                return getString(R.string.timeYesterday);
            } else {

                return AppUtil.dateStringEEEMMMd(getContext(), createdAt, tz);
            }

        }
    }

    /**
     * A field initializer, so it exists before onCreateViewHolder attaches it to any row.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                int position = recyclerView.getChildAdapterPosition(v);
                // getChildAdapterPosition returns RecyclerView.NO_POSITION, which is -1, for a
                // view with no adapter position (for example, during removal), so such taps are
                // dropped.
                if (position > -1) {
                    clickListener.onChatConversationClicked(adapter.getItemByPosition(position));
                }
            }
        }
    };

    private static final class ChatConversationsViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatarImageView;
        final TextView titleTextView;
        final TextView subtitleTextView;
        final TextView dateTextView;

        ChatConversationsViewHolder(View v) {
            super(v);
            avatarImageView = v.findViewById(R.id.avatarImageView);
            titleTextView = v.findViewById(R.id.titleTextView);
            subtitleTextView = v.findViewById(R.id.subtitleTextView);
            dateTextView = v.findViewById(R.id.dateTextView);
        }
    }

    /**
     * Implemented by the host activity to receive tapped conversations; onAttach checks for it.
     */
    public interface ConversationClickListener {
        void onChatConversationClicked(ChatConversation conversation);
    }
}
