/*
 * One conversation row, read from a database cursor or filled by Gson, and turned back into
 * ContentValues for storage. The JSON names and the column names are the same strings, so a
 * conversation parsed from the server can be stored with toPair and later rebuilt with the Cursor
 * constructor.
 */
package prilatia.net.optixapp.connect.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The latest state of the chat with one person. Column names match OptixDb.ChatConversationContract.
 */
public class ChatConversation {

    @Expose @SerializedName("from_user_id") private int fromUserId;
    @Expose @SerializedName("from_user_name") private String name;
    @Expose @SerializedName("last_message") private String lastMessage;
    @Expose @SerializedName("created_at") private int created;
    @Expose @SerializedName("unread_message_count") private int unreadMessagesCount;
    @Expose private String image;
    @Expose @SerializedName("chat_person_user_id") private int chatPersonUserId;
    @Expose @SerializedName("local_timestamp") private int localTimestamp;

    /**
     * Columns are looked up by name, so their order in the query does not matter, but the cursor
     * must hold all eight.
     */
    public ChatConversation(Cursor cursor) {
        fromUserId = cursor.getInt(cursor.getColumnIndex("from_user_id"));
        name = cursor.getString(cursor.getColumnIndex("from_user_name"));
        lastMessage = cursor.getString(cursor.getColumnIndex("last_message"));
        created = cursor.getInt(cursor.getColumnIndex("created_at"));
        unreadMessagesCount = cursor.getInt(cursor.getColumnIndex("unread_message_count"));
        image = cursor.getString(cursor.getColumnIndex("image"));
        chatPersonUserId = cursor.getInt(cursor.getColumnIndex("chat_person_user_id"));
        localTimestamp = cursor.getInt(cursor.getColumnIndex("local_timestamp"));
    }

    /**
     * Writes exactly the eight columns the Cursor constructor reads, so a write followed by a read
     * keeps every field; name and image may be put as null.
     */
    public ContentValues toPair() {
        ContentValues cv = new ContentValues();
        cv.put("from_user_id", fromUserId);
        cv.put("from_user_name", name);
        cv.put("last_message", lastMessage);
        cv.put("created_at", created);
        cv.put("unread_message_count", unreadMessagesCount);
        cv.put("image", image);
        cv.put("chat_person_user_id", chatPersonUserId);
        cv.put("local_timestamp", localTimestamp);
        return cv;
    }

    public int getFromUserId() {
        return fromUserId;
    }

    /** The other person's name; never null. */
    public String getName() {
        // A null stored name comes back as an empty string, so callers can display or compare it
        // without checking.
        return name == null ? "" : name;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /** Unix seconds of the last message. */
    public int getCreated() {
        return created;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public String getImage() {
        return image;
    }

    public int getChatPersonUserId() {
        return chatPersonUserId;
    }

    public int getLocalTimestamp() {
        return localTimestamp;
    }
}
