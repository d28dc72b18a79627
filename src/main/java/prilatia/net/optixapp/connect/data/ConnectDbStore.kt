/*
 * On-device Connect store: members, conversations and messages in SQLite tables from OptixDb, and
 * the unread count in the preferences. Reads go through query, which runs on the readable database
 * and maps each cursor row with a lambda. Bulk writes go through transaction, so a delete followed
 * by inserts either completes or, on failure, leaves the old rows in place. Connect group calls
 * are not supported here and call unsupported.
 */
package prilatia.net.optixapp.connect.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import io.reactivex.Maybe
import io.reactivex.Observable

import prilatia.net.optixapp.connect.chat.ChatConversation
import prilatia.net.optixapp.connect.chat.ChatMessage
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.utilities.OptixDb
import prilatia.net.optixapp.utilities.OptixDb.ChatConversationContract
import prilatia.net.optixapp.utilities.OptixDb.ChatMessageContract
import prilatia.net.optixapp.utilities.OptixDb.MemberContract
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.unsupported

/**
 * Directory members, conversations and messages in the app's SQLite file; the unread count in the
 * preferences. Connect groups live in ConnectMemoryCache.
 */
class ConnectDbStore(private val db: OptixDb, private val preferences: PersistenceUtil) : LocalDataStore {

    /**
     * fromCallable defers the query until subscription, so the thread is chosen by the caller's
     * subscribeOn.
     */
    override fun listMembersObservable(): Observable<List<Member>> = Observable.fromCallable {
        // Every stored member is returned, sorted by name and then surname. Member is built from
        // columns 1 to 12 by position, so their order must follow MemberContract.SELECTION; column
        // 0 is not read.
        query(MemberContract.TABLE_NAME, MemberContract.SELECTION, null, emptyArray(), "${MemberContract.COLUMN_NAME}, ${MemberContract.COLUMN_SURNAME}") {
            Member(it.getInt(1), it.getInt(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6), it.getString(7),
                    it.getString(8), it.getString(9), it.getString(10), it.getString(11), it.getString(12))
        }
    }

    override fun listChatConversationsObservable(): Observable<List<ChatConversation>> = Observable.fromCallable {
        // Newest conversation first, by created time.
        query(ChatConversationContract.TABLE_NAME, ChatConversationContract.SELECTION, null, emptyArray(), "${ChatConversationContract.COLUMN_CREATED} DESC") { ChatConversation(it) }
    }

    override fun listChatMessagesObservable(personUserId: Int): Observable<List<ChatMessage>> = Observable.fromCallable { messagesWith(personUserId) }

    override fun insertMembers(members: List<Member>): List<Member> = transaction {
        // One sync time, in seconds, shared by every member row of this call.
        val now = System.currentTimeMillis() / 1000
        // The table is emptied first, so members missing from the new list are removed; an empty
        // list clears the directory.
        delete(MemberContract.TABLE_NAME, null, null)
        for (m in members) {
            insertWithOnConflict(MemberContract.TABLE_NAME, null, android.content.ContentValues().apply {
                put(MemberContract.COLUMN_MEMBER_ID, m.memberId)
                put(MemberContract.COLUMN_USER_ID, m.userId)
                put(MemberContract.COLUMN_NAME, m.name)
                put(MemberContract.COLUMN_SURNAME, m.surname)
                put(MemberContract.COLUMN_EMAIL, m.email)
                put(MemberContract.COLUMN_IMAGE_URL, m.imageUrl)
                put(MemberContract.COLUMN_STATUS, m.status)
                put(MemberContract.COLUMN_TYPE, m.type)
                put(MemberContract.COLUMN_PROFESSION, m.profession)
                put(MemberContract.COLUMN_COMPANY, m.company)
                put(MemberContract.COLUMN_TITLE, m.title)
                put(MemberContract.COLUMN_CITY, m.city)
                put(MemberContract.COLUMN_SYNC_TIMESTAMP, now)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        // Returns the input unchanged so the call can sit inside a map.
        members
    }

    override fun insertChatConversations(conversations: List<ChatConversation>): List<ChatConversation> = transaction {
        // Same replace-all rule as for members: conversations not in the list are removed.
        delete(ChatConversationContract.TABLE_NAME, null, null)
        for (c in conversations) insertWithOnConflict(ChatConversationContract.TABLE_NAME, null, c.toPair(), SQLiteDatabase.CONFLICT_REPLACE)
        conversations
    }

    /**
     * Messages not yet accepted by the server are kept; the rest of the conversation is replaced.
     */
    override fun insertChatMessages(messages: List<ChatMessage>, personUserId: Int): List<ChatMessage> = transaction {
        // Removes rows sent to or from the person except those with STATUS_NOT_SYNCED. Example:
        // with a delivered message and an unsent one to user 7, a fresh server list for 7 replaces
        // the delivered one while the unsent one stays.
        delete(ChatMessageContract.TABLE_NAME, "(${ChatMessageContract.COLUMN_FROM_USER_ID} = ? OR ${ChatMessageContract.COLUMN_TO_USER_ID} = ?) AND ${ChatMessageContract.COLUMN_STATUS} != ?",
                arrayOf("$personUserId", "$personUserId", "${ChatMessage.STATUS_NOT_SYNCED}"))
        // The row id returned by the insert is written into each message.
        for (m in messages) m.messageId = insertWithOnConflict(ChatMessageContract.TABLE_NAME, null, m.toPair(), SQLiteDatabase.CONFLICT_REPLACE)
        // Returns what the table now holds for the person, the server's messages plus the kept
        // unsynced ones, read inside the same transaction.
        messagesWith(personUserId)
    }

    override fun insertChatMessage(message: ChatMessage): ChatMessage {
        // A single insert outside any transaction; with CONFLICT_REPLACE, a row with the same
        // unique key is replaced.
        message.messageId = db.writableDatabase.insertWithOnConflict(ChatMessageContract.TABLE_NAME, null, message.toPair(), SQLiteDatabase.CONFLICT_REPLACE)
        return message
    }

    override fun insertUnreadCount(unreadCount: Int) = preferences.setUnreadChatMessageCount(unreadCount)

    override fun getUnreadMessageCount(): Int = preferences.getUnreadMessageCount()

    override fun release() = db.close()

    override fun flush() {
        // Empties the database through clearAll and resets the stored unread count to 0.
        db.clearAll()
        preferences.setUnreadChatMessageCount(0)
    }

    override fun getConnectGroups(locationId: Int): Maybe<List<Group>> = unsupported("Connect groups are kept in memory")

    override fun insertConnectGroups(locationId: Int, groups: List<Group>) = unsupported("Connect groups are kept in memory")

    /**
     * Messages in either direction with the person, oldest first; messages with the same time keep
     * row id order.
     */
    private fun messagesWith(personUserId: Int) = query(ChatMessageContract.TABLE_NAME, ChatMessageContract.SELECTION,
            "${ChatMessageContract.COLUMN_FROM_USER_ID} = ? OR ${ChatMessageContract.COLUMN_TO_USER_ID} = ?", arrayOf("$personUserId", "$personUserId"),
            "${ChatMessageContract.COLUMN_CREATED}, ${ChatMessageContract._ID}") { ChatMessage(it) }

    /**
     * use closes the cursor even when read throws.
     */
    private fun <T> query(table: String, columns: Array<String>, where: String?, args: Array<String>, order: String, read: (Cursor) -> T): List<T> =
            db.readableDatabase.query(table, columns, where, args, null, null, order).use { cursor ->
                val list = ArrayList<T>()
                while (cursor.moveToNext()) list.add(read(cursor))
                list
            }

    private fun <T> transaction(block: SQLiteDatabase.() -> T): T {
        val database = db.writableDatabase
        database.beginTransaction()
        try {
            // The transaction is marked successful only after the block returns; if the block
            // throws, endTransaction in finally rolls it back.
            return database.block().also { database.setTransactionSuccessful() }
        } finally {
            database.endTransaction()
        }
    }
}
