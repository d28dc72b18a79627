package prilatia.net.optixapp.connect.data

import io.reactivex.Maybe
import io.reactivex.Observable

import prilatia.net.optixapp.connect.chat.ChatConversation
import prilatia.net.optixapp.connect.chat.ChatMessage
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.homepage.model.Group

/**
 * Connect data kept on the device: directory members, chats and the unread count, Connect groups.
 */
interface LocalDataStore {
    fun listMembersObservable(): Observable<List<Member>>
    fun listChatConversationsObservable(): Observable<List<ChatConversation>>
    fun listChatMessagesObservable(personUserId: Int): Observable<List<ChatMessage>>
    fun insertMembers(members: List<Member>): List<Member>
    fun insertChatConversations(conversations: List<ChatConversation>): List<ChatConversation>
    /** Replaces the stored conversation with personUserId. */
    fun insertChatMessages(messages: List<ChatMessage>, personUserId: Int): List<ChatMessage>
    /** Returns the message with its local id set. */
    fun insertChatMessage(message: ChatMessage): ChatMessage
    fun insertUnreadCount(unreadCount: Int)
    fun getUnreadMessageCount(): Int
    fun release()
    fun flush()
    fun getConnectGroups(locationId: Int): Maybe<List<Group>>
    fun insertConnectGroups(locationId: Int, groups: List<Group>)
}
