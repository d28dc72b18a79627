/*
 * Turns a flat list of chat messages into list rows. A date section row is inserted before the
 * first message and wherever the calendar day changes between neighbouring messages. Each row is a
 * ChatItem holding either a date string or a message. Its view type, chosen by comparing the
 * sender with the signed-in user, picks the right-bubble, left-bubble or section layout.
 * setMessages rebuilds all rows, and addMessage appends one message unless its id repeats the last
 * message shown.
 */
package prilatia.net.optixapp.connect.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.utilities.AppUtil;

final class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    private final User me;
    private final List<ChatItem> items;

    ChatAdapter(Context context, User me) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.me = me;
        this.items = new ArrayList<>();
    }

    void setMessages(List<ChatMessage> chatMessages) {
        // The old row count is read before clearing, for the insert-range decision below.
        int lastVisibleAdapterPosition = getItemCount();
        ChatMessage lastChatMessage = findLastChatMessageInItems();
        items.clear();

        for (ChatMessage message : chatMessages) {
            addChatItem(lastChatMessage, message);
            lastChatMessage = message;
        }

        // notify only about the items appended after the previous ones
        if (lastVisibleAdapterPosition > 0 && getItemCount() > lastVisibleAdapterPosition) {
            notifyItemRangeInserted(lastVisibleAdapterPosition, getItemCount() - lastVisibleAdapterPosition);
        } else {
            notifyDataSetChanged();
        }
    }

    void addMessage(ChatMessage newMessage) {
        // compare with last displayed message
        ChatMessage lastChatMessage = findLastChatMessageInItems();
        // Checks duplicates only against the last message. This catches the same message arriving
        // from the local save and then from the network step.
        if (lastChatMessage == null || lastChatMessage.getMessageId() != newMessage.getMessageId()) {
            addChatItem(lastChatMessage, newMessage);
            notifyItemInserted(items.size() - 1);
        }
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        View view;
        switch (viewType) {
            case ChatItem.VIEW_TYPE_SECTION:
                layoutId = R.layout.include_chat_section_item;
                break;
            case ChatItem.VIEW_TYPE_ME:
                layoutId = R.layout.include_chat_bubble_right;
                break;
            case ChatItem.VIEW_TYPE_PERSON:
                layoutId = R.layout.include_chat_bubble_left;
                break;
            default:
                throw new IllegalStateException("Unknown view type - " + viewType);
        }

        view = inflater.inflate(layoutId, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type stored in each ChatItem selects one of the three layouts in
        // onCreateViewHolder.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        ChatItem item = items.get(position);
        if (ChatItem.VIEW_TYPE_SECTION == item.type) {
            // Section rows carry the formatted date string as their payload.
            holder.messageTextView.setText((String) items.get(position).payload);
        } else {
            ChatMessage message = (ChatMessage) item.payload;
            holder.messageTextView.setText(message.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void addChatItem(ChatMessage lastMessage, ChatMessage newMessage) {
        // A header is added when the day key differs from the previous message's, or when there
        // are no rows yet. With no previous message the key is -1, which never matches a real day.
        if ((lastMessage == null ? -1 : getDayIdentifier(lastMessage.getCreatedAt())) != getDayIdentifier(newMessage.getCreatedAt()) || items.isEmpty()) {
            // The header is skipped only for an "Admin" message whose created and local timestamps
            // are both zero.
            if(!newMessage.getSenderTitle().equals("Admin") || newMessage.getCreatedAt() != 0 || newMessage.getLocalTimestamp() != 0) {
                items.add(new ChatItem(AppUtil.dateStringEEEMMMd(context, newMessage.getCreatedAt()), ChatItem.VIEW_TYPE_SECTION));
            }
        }
        items.add(new ChatItem(newMessage, me));
    }

    private ChatMessage findLastChatMessageInItems() {
        if (items.isEmpty()) {
            return null;
        }

        // Walks backwards past section rows to the newest message row.
        for (int i = items.size() - 1; i >= 0; i--) {
            Object chatMessage = items.get(i).payload;
            if (chatMessage instanceof ChatMessage) {
                return (ChatMessage) chatMessage;
            }
        }

        return null;
    }

    private int getDayIdentifier(int timeStamp) {
        Calendar calendar = AppUtil.getCalendarInstance(context, timeStamp, 0);
        // The key combines the year and the day of the year. It is only compared between neighbouring
        // messages.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    static final class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView messageTextView;

        ChatViewHolder(View itemView) {
            super(itemView);
            // Every chat layout inflated above must contain a view with the id textView.
            messageTextView = itemView.findViewById(R.id.textView);
        }
    }

    static final class ChatItem {

        static final int VIEW_TYPE_ME = 1;
        static final int VIEW_TYPE_PERSON = 2;
        static final int VIEW_TYPE_SECTION = 3;

        final Object payload;
        final int type;

        ChatItem(Object payload, int type) {
            this.payload = payload;
            this.type = type;
        }

        ChatItem(ChatMessage payload, User me) {
            this.payload = payload;
            // The message counts as the user's own when its sender id equals the signed-in user's
            // id.
            type = (me.userId == payload.getFromUserId()) ? VIEW_TYPE_ME : VIEW_TYPE_PERSON;
        }
    }

}
