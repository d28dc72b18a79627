/*
 * Implements LocalDataStore in memory and keeps only connect groups, stored per location under
 * keys of the form connect_groups_<locationId> together with the time they were stored. A read
 * returns the stored groups only while isValid accepts that timestamp against the current time and
 * a five-minute window. Every member, chat and unread-count method passes to unsupported instead.
 * Both release and flush invalidate the whole injected MemoryCache.
 */
package prilatia.net.optixapp.connect.data

import io.reactivex.Maybe
import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.connect.chat.ChatConversation
import prilatia.net.optixapp.connect.chat.ChatMessage
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.utilities.unsupported
import prilatia.net.optixapp.utilities.TimeSource

class ConnectMemoryCache constructor(
    private val cache: MemoryCache,
    private val timeSource: TimeSource) :
    LocalDataStore {

  /**
   * This is read again on each access, so every store and every validity check uses the
   * TimeSource's time at that moment.
   */
  private val now: Long
    get() = timeSource.currentTimeMillis()

  override fun listMembersObservable(): Observable<List<Member>> {
    return unsupported("Not supported in mem cache")
  }

  override fun listChatConversationsObservable(): Observable<List<ChatConversation>> {
    return unsupported("Not supported in mem cache")
  }

  override fun listChatMessagesObservable(personUserId: Int): Observable<List<ChatMessage>> {
    return unsupported("Not supported in mem cache")
  }

  override fun insertMembers(members: List<Member>): List<Member> {
    return unsupported("Not supported in mem cache")
  }

  override fun insertChatConversations(
      conversations: List<ChatConversation>): List<ChatConversation> {
    return unsupported("Not supported in mem cache")
  }

  override fun insertChatMessages(
      messages: List<ChatMessage>,
      personUserId: Int): List<ChatMessage> {
    return unsupported("Not supported in mem cache")
  }

  override fun insertChatMessage(message: ChatMessage): ChatMessage {
    return unsupported("Not supported in mem cache")
  }

  override fun insertUnreadCount(unreadCount: Int) {
    return unsupported("Not supported in mem cache")
  }

  override fun getUnreadMessageCount(): Int {
    return unsupported("Not supported in mem cache")
  }

  /**
   * Invalidates the entire injected cache, which is not limited to the connect_groups keys.
   */
  override fun release() {
    cache.invalidate()
  }

  override fun flush() {
    cache.invalidate()
  }

  /**
   * Returns an empty Maybe when nothing is stored under the key or when the entry fails isValid.
   * The key must match the one insertConnectGroups builds.
   */
  override fun getConnectGroups(locationId: Int): Maybe<List<Group>> {
    return cache.get<InMemoryConnectGroups>("connect_groups_$locationId")
        .filter { it.isValid(now, FIVE_MINUTES) }
        .map { it.groups }
  }

  override fun insertConnectGroups(locationId: Int, groups: List<Group>) {
    // Stamps the entry with the current time, so a later read measures the five-minute window from
    // this store.
    cache.put("connect_groups_$locationId", InMemoryConnectGroups(groups, now))
  }

  /**
   * Pairs the groups with their store time, which also goes to TimelyObject, whose isValid the
   * read path calls.
   */
  data class InMemoryConnectGroups(
      val groups: List<Group>,
      val timestamp: Long) :
      MemoryCache.TimelyObject(timestamp)

  companion object {
    /**
     * Equals 5 × 60 × 1000 = 300000 ms, the window handed to isValid.
     */
    private val FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5)
  }
}
