/*
 * Models one chat message and converts it between several forms: Gson JSON through the @Expose
 * fields, a database row through the Cursor constructor and toPair, and a Parcel.
 * createLocalMessage stamps a new outgoing message with STATUS_NOT_SYNCED as both server id and
 * status. messageId stays NO_ID until setMessageId is called or a cursor supplies one. Cursor
 * column names and ContentValues keys are the same strings, so a row written by toPair reads back
 * through the Cursor constructor.
 */
package prilatia.net.optixapp.connect.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import prilatia.net.optixapp.utilities.AppUtil;

public class ChatMessage implements Parcelable {

    /**
     * Equal to NO_ID, so the two sentinels can only be told apart by the field they sit in.
     */
    public static final int STATUS_NOT_SYNCED = Integer.MIN_VALUE;
    public static final int NO_ID = Integer.MIN_VALUE;

    @Expose
    private final int fromUserId;

    @Expose
    private final int toUserId;

    @Expose
    private final String message;

    @Expose
    @SerializedName("message_id")
    private final int messageServerId;

    /**
     * JSON key "created"; createLocalMessage stores it as whole epoch seconds.
     */
    @Expose
    @SerializedName("created")
    private final int createdAt;

    @Expose
    private final int status;

    @Expose
    private String senderName;

    @Expose
    private String receiverName;

    @Expose
    private String senderTitle;

    @Expose
    private int localTimestamp;

    private long messageId = NO_ID;
    private String image;

    /**
     * Used only by createLocalMessage; sender, receiver and title stay null, and localTimestamp
     * stays 0.
     */
    private ChatMessage(int messageServerId, int fromUserId, int toUserId, String message, int status, int createdAt) {
        this.messageServerId = messageServerId;
        this.fromUserId = fromUserId;
        this.toUserId = toUserId;
        this.message = message;
        this.status = status;
        this.createdAt = createdAt;
    }

    public ChatMessage(int messageServerId, int fromUserId, int toUserId, String message, int status, int createdAt,
                       String senderName, String receiverName, String senderTitle, int localTimestamp) {
        this.messageServerId = messageServerId;
        this.fromUserId = fromUserId;
        this.toUserId = toUserId;
        this.message = message;
        this.status = status;
        this.createdAt = createdAt;
        this.senderName = senderName;
        this.receiverName = receiverName;
        this.senderTitle = senderTitle;
        this.localTimestamp = localTimestamp;
    }

    /**
     * Reads columns by name, so the cursor must include every column that toPair writes; messageId
     * comes from _id, and image is left null.
     */
    public ChatMessage(Cursor cursor) {
        this.messageId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.messageServerId = cursor.getInt(cursor.getColumnIndex("message_server_id"));
        this.fromUserId = cursor.getInt(cursor.getColumnIndex("from_user_id"));
        this.toUserId = cursor.getInt(cursor.getColumnIndex("to_user_id"));
        this.message = cursor.getString(cursor.getColumnIndex("message"));
        this.status = cursor.getInt(cursor.getColumnIndex("status"));
        this.createdAt = cursor.getInt(cursor.getColumnIndex("created"));
        this.senderName = cursor.getString(cursor.getColumnIndex("sender_name"));
        this.receiverName = cursor.getString(cursor.getColumnIndex("receiver_name"));
        this.senderTitle = cursor.getString(cursor.getColumnIndex("sender_title"));
        this.localTimestamp = cursor.getInt(cursor.getColumnIndex("local_timestamp"));
    }

    public ContentValues toPair() {
        ContentValues cv = new ContentValues();

        // A message without a local id is written with no _id key, leaving that column to the
        // database.
        if (messageId != NO_ID) {
            cv.put("_id", messageId);
        }
        cv.put("message_server_id", messageServerId);
        cv.put("from_user_id", fromUserId);
        cv.put("to_user_id", toUserId);
        cv.put("message", message);
        cv.put("status", status);
        cv.put("created", createdAt);
        cv.put("sender_name", senderName);
        cv.put("receiver_name", receiverName);
        cv.put("sender_title", senderTitle);
        cv.put("local_timestamp", localTimestamp);

        return cv;
    }

    /**
     * Divides the current milliseconds by 1000 and casts to int, so createdAt is whole seconds;
     * the server id and status are both STATUS_NOT_SYNCED.
     */
    public static ChatMessage createLocalMessage(int fromUserId, int toUserId, String message) {
        return new ChatMessage(STATUS_NOT_SYNCED, fromUserId, toUserId, message, STATUS_NOT_SYNCED,
                (int) (System.currentTimeMillis() / 1000));
    }

    public String getCreatedAtFormatted(Context context) {
        return AppUtil.dateStringMMMD(context, createdAt);
    }

    public long getMessageId() {
        return messageId;
    }

    public int getMessageServerId() {
        return messageServerId;
    }

    public int getFromUserId() {
        return fromUserId;
    }

    public int getToUserId() {
        return toUserId;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public int getCreatedAt() {
        return createdAt;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    /**
     * Never returns null: a missing title becomes an empty string.
     */
    public String getSenderTitle() {
        return senderTitle == null ? "" : senderTitle;
    }

    public int getLocalTimestamp() {
        return localTimestamp;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes twelve values in a fixed order that the Parcel constructor reads back in the same
        // order, so adding a field means changing both together. Unlike toPair, this includes
        // image.
        dest.writeLong(messageId);
        dest.writeInt(messageServerId);
        dest.writeInt(fromUserId);
        dest.writeInt(toUserId);
        dest.writeString(message);
        dest.writeInt(status);
        dest.writeInt(createdAt);
        dest.writeString(senderName);
        dest.writeString(receiverName);
        dest.writeString(senderTitle);
        dest.writeInt(localTimestamp);
        dest.writeString(image);
    }

    protected ChatMessage(Parcel in) {
        messageId = in.readLong();
        messageServerId = in.readInt();
        fromUserId = in.readInt();
        toUserId = in.readInt();
        message = in.readString();
        status = in.readInt();
        createdAt = in.readInt();
        senderName = in.readString();
        receiverName = in.readString();
        senderTitle = in.readString();
        localTimestamp = in.readInt();
        image = in.readString();
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @Override
    public String toString() {
        // Shows only the user ids, text and names; server and local ids, status and times are left
        // out.
        return "ChatMessage{" +
                "fromUserId=" + fromUserId +
                ", toUserId=" + toUserId +
                ", message='" + message + '\'' +
                ", senderName='" + senderName + '\'' +
                ", receiverName='" + receiverName + '\'' +
                '}';
    }
}
