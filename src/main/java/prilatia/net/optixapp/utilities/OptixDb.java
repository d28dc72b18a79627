/*
 * Defines the app's local SQLite database of venue members, chat conversations and chat messages,
 * and rebuilds it from scratch whenever its schema changes. The helper owns the file name and
 * version, and three nested contract classes each hold a table name, column names, the CREATE
 * TABLE statement and a projection listing every column. Creation and upgrade both run through
 * createTables. Every reset drops all three tables before recreating them, so no stored rows
 * survive a version change or a call to clearAll.
 */
package prilatia.net.optixapp.utilities;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import javax.inject.Inject;

import prilatia.net.optixapp.PrilatiaApplication;

public class OptixDb extends SQLiteOpenHelper {

    /**
     * The framework opens this file in the app's private database directory; changing the name
     * makes it open a different file, so rows stored under the old name would no longer be seen.
     */
    public static final String DB_NAME = "optixapp.db";
    /**
     * Compared with the version stored in the file on open: a lower stored number triggers
     * onUpgrade, which wipes all tables. Raise it whenever a CREATE_TABLE string changes, because
     * installed databases never rerun onCreate.
     */
    public static final int DB_VERSION = 3;

    @Inject
    public OptixDb(PrilatiaApplication application) {
        // Passes no cursor factory and no error handler, so framework defaults apply; the file is
        // not opened until getWritableDatabase or getReadableDatabase is first called.
        super(application, DB_NAME, null, DB_VERSION, null);
    }

    /**
     * Runs only when the database file does not yet exist, and only creates the three empty
     * tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }


    /**
     * Ignores both version numbers, so any upgrade, for example from 2 to 3, discards every stored
     * member, conversation and message and leaves the tables empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop all tables and recreate them
        clearAll(db);
    }



    /**
     * Empties all three tables on demand; getting the writable database may itself run onCreate or
     * onUpgrade first, after which the tables are dropped and recreated once more.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();

        clearAll(db);
    }

    /**
     * Dropping must come before creating: the CREATE_TABLE statements lack IF NOT EXISTS, so
     * creating over an existing table makes execSQL throw.
     */
    private void clearAll(SQLiteDatabase db) {
        dropTables(db);
        createTables(db);
    }

    /**
     * IF EXISTS lets this run without throwing when some or all tables are missing; the three
     * drops are independent, so their order does not matter.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + MemberContract.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ChatConversationContract.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ChatMessageContract.TABLE_NAME);
    }

    /**
     * Each statement runs separately; if one throws, tables created before it remain unless an
     * enclosing transaction rolls back.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL( MemberContract.CREATE_TABLE );
        db.execSQL( ChatConversationContract.CREATE_TABLE );
        db.execSQL( ChatMessageContract.CREATE_TABLE );
    }

    /**
     * Schema for cached venue members; BaseColumns supplies _ID as "_id", declared INTEGER PRIMARY
     * KEY so it is SQLite's rowid.
     */
    public static final class MemberContract implements BaseColumns {

        public static final String TABLE_NAME = "venue_members";

        public static final String COLUMN_MEMBER_ID = "member_id";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_SURNAME = "surname";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_IMAGE_URL = "image_url";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_PROFESSION = "profession";
        public static final String COLUMN_COMPANY = "company";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_CITY = "city";
        public static final String COLUMN_SYNC_TIMESTAMP = "sync_timestamp";

        /**
         * Both member_id and user_id are UNIQUE: inserting a second row with the same non-null
         * value fails unless the caller picks a conflict strategy such as replace, while several
         * rows may still hold NULL there.
         */
        static final String CREATE_TABLE =
                "CREATE TABLE " + MemberContract.TABLE_NAME + " (" +
                        MemberContract._ID + " INTEGER PRIMARY KEY," +
                        MemberContract.COLUMN_MEMBER_ID + " INTEGER UNIQUE," +
                        MemberContract.COLUMN_USER_ID + " INTEGER UNIQUE," +
                        MemberContract.COLUMN_NAME + " TEXT," +
                        MemberContract.COLUMN_SURNAME + " TEXT," +
                        MemberContract.COLUMN_EMAIL + " TEXT," +
                        MemberContract.COLUMN_IMAGE_URL + " TEXT," +
                        MemberContract.COLUMN_STATUS + " TEXT," +
                        MemberContract.COLUMN_TYPE + " TEXT," +
                        MemberContract.COLUMN_PROFESSION + " TEXT," +
                        MemberContract.COLUMN_COMPANY + " TEXT," +
                        MemberContract.COLUMN_TITLE + " TEXT," +
                        MemberContract.COLUMN_CITY + " TEXT," +
                        MemberContract.COLUMN_SYNC_TIMESTAMP + " INTEGER" +
                        ")"
                ;

        /**
         * Projection in the same order as the table's columns, so a cursor built from it has index
         * 0 for _id, 1 for member_id and so on; a new column must be added here as well to be read
         * through it.
         */
        public static final String SELECTION[] = new String[] {
                MemberContract._ID,
                MemberContract.COLUMN_MEMBER_ID,
                MemberContract.COLUMN_USER_ID,
                MemberContract.COLUMN_NAME,
                MemberContract.COLUMN_SURNAME,
                MemberContract.COLUMN_EMAIL,
                MemberContract.COLUMN_IMAGE_URL,
                MemberContract.COLUMN_STATUS,
                MemberContract.COLUMN_TYPE,
                MemberContract.COLUMN_PROFESSION,
                MemberContract.COLUMN_COMPANY,
                MemberContract.COLUMN_TITLE,
                MemberContract.COLUMN_CITY,
                MemberContract.COLUMN_SYNC_TIMESTAMP,
        };

    }

    /**
     * Schema for chat conversation summaries, allowing at most one row per non-null
     * chat_person_user_id.
     */
    public static final class ChatConversationContract implements BaseColumns {

        public static final String TABLE_NAME = "chat_conversations";

        public static final String COLUMN_FROM_USER_ID = "from_user_id";
        public static final String COLUMN_FROM_USER_NAME = "from_user_name";
        public static final String COLUMN_LAST_MESSAGE = "last_message";
        public static final String COLUMN_CREATED = "created_at";
        public static final String COLUMN_UNREAD_MESSAGE_COUNT = "unread_message_count";
        public static final String COLUMN_IMAGE = "image";
        public static final String COLUMN_CHAT_PERSON_USER_ID = "chat_person_user_id";
        public static final String COLUMN_LOCAL_TIMESTAMP = "local_timestamp";

        /**
         * chat_person_user_id is the only UNIQUE column, so a second row for the same person id is
         * rejected unless inserted with a conflict strategy; created_at stores a number, not text.
         */
        static final String CREATE_TABLE =
            "CREATE TABLE " + ChatConversationContract.TABLE_NAME + " (" +
                    ChatConversationContract._ID + " INTEGER PRIMARY KEY," +
                    ChatConversationContract.COLUMN_FROM_USER_ID + " INTEGER," +
                    ChatConversationContract.COLUMN_FROM_USER_NAME + " TEXT," +
                    ChatConversationContract.COLUMN_LAST_MESSAGE + " TEXT," +
                    ChatConversationContract.COLUMN_CREATED + " INTEGER," + // time
                    ChatConversationContract.COLUMN_UNREAD_MESSAGE_COUNT + " INTEGER," +
                    ChatConversationContract.COLUMN_IMAGE + " TEXT," +
                    ChatConversationContract.COLUMN_CHAT_PERSON_USER_ID + " INTEGER UNIQUE," +
                    ChatConversationContract.COLUMN_LOCAL_TIMESTAMP + " INTEGER" +
                    ")"
            ;

        /**
         * Lists all nine columns in creation order, so cursor indexes follow the array positions.
         */
        public static final String SELECTION[] = new String[] {
                ChatConversationContract._ID,
                ChatConversationContract.COLUMN_FROM_USER_ID,
                ChatConversationContract.COLUMN_FROM_USER_NAME,
                ChatConversationContract.COLUMN_LAST_MESSAGE,
                ChatConversationContract.COLUMN_CREATED,
                ChatConversationContract.COLUMN_UNREAD_MESSAGE_COUNT,
                ChatConversationContract.COLUMN_IMAGE,
                ChatConversationContract.COLUMN_CHAT_PERSON_USER_ID,
                ChatConversationContract.COLUMN_LOCAL_TIMESTAMP,
        };

    }

    /**
     * Schema for individual chat messages; nothing here is UNIQUE, so the same message_server_id
     * can be stored twice, and status is an INTEGER here while the member table's status is TEXT.
     */
    public static final class ChatMessageContract implements BaseColumns {

        public static final String TABLE_NAME = "chat_messages";

        public static final String COLUMN_MESSAGE_SERVER_ID = "message_server_id";
        public static final String COLUMN_FROM_USER_ID = "from_user_id";
        public static final String COLUMN_TO_USER_ID = "to_user_id";
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_CREATED = "created";
        public static final String COLUMN_SENDER_NAME = "sender_name";
        public static final String COLUMN_RECEIVER_NAME = "receiver_name";
        public static final String COLUMN_SENDER_TITLE = "sender_title";
        public static final String COLUMN_LOCAL_TIMESTAMP = "local_timestamp";

        static final String CREATE_TABLE =
                "CREATE TABLE " + ChatMessageContract.TABLE_NAME + " (" +
                        ChatMessageContract._ID + " INTEGER PRIMARY KEY," +
                        ChatMessageContract.COLUMN_MESSAGE_SERVER_ID + " INTEGER," +
                        ChatMessageContract.COLUMN_FROM_USER_ID + " INTEGER," +
                        ChatMessageContract.COLUMN_TO_USER_ID + " INTEGER," +
                        ChatMessageContract.COLUMN_MESSAGE + " TEXT," +
                        ChatMessageContract.COLUMN_STATUS + " INTEGER," +
                        ChatMessageContract.COLUMN_CREATED + " INTEGER," + // time
                        ChatMessageContract.COLUMN_SENDER_NAME + " TEXT," +
                        ChatMessageContract.COLUMN_RECEIVER_NAME + " TEXT," +
                        ChatMessageContract.COLUMN_SENDER_TITLE + " TEXT," +
                        ChatMessageContract.COLUMN_LOCAL_TIMESTAMP + " INTEGER" +
                        ")"
                ;

        /**
         * Projection covering all eleven columns in creation order; reusing it keeps column
         * indexes consistent between queries.
         */
        public static final String SELECTION[] = new String[] {
                ChatMessageContract._ID,
                ChatMessageContract.COLUMN_MESSAGE_SERVER_ID,
                ChatMessageContract.COLUMN_FROM_USER_ID,
                ChatMessageContract.COLUMN_TO_USER_ID,
                ChatMessageContract.COLUMN_MESSAGE,
                ChatMessageContract.COLUMN_STATUS,
                ChatMessageContract.COLUMN_CREATED,
                ChatMessageContract.COLUMN_SENDER_NAME,
                ChatMessageContract.COLUMN_RECEIVER_NAME,
                ChatMessageContract.COLUMN_SENDER_TITLE,
                ChatMessageContract.COLUMN_LOCAL_TIMESTAMP,
        };

    }

}
