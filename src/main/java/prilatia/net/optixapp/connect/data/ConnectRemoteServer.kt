/*
 * Builds query and header maps from caller arguments, sends them through ConnectAPI and reduces
 * each response wrapper to its payload. The member, conversation, message and unread-count calls
 * return Observables that subscribe on the IO scheduler and pass failures to a shared error
 * consumer. The groups call returns a Single that splits the response's sections into groups and
 * drops invalid ones. Most calls send the access token inside a header map, but the groups call
 * passes the token string directly.
 */
package prilatia.net.optixapp.connect.data

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import prilatia.net.optixapp.connect.chat.ChatConversation
import prilatia.net.optixapp.connect.chat.ChatMessage
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.InvalidGroup
import prilatia.net.optixapp.homepage.model.separateSectionIntoGroups
import prilatia.net.optixapp.logging.LoggerFactory
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import javax.inject.Inject

class ConnectRemoteServer @Inject constructor(private val membershipAPI: ConnectAPI) : RemoteDataStore {
    override fun listMembers(token: String, venueId: Int, currentLocationId: Int,
                             locationIds: List<Int>, skills: List<String>): Observable<List<Member>> {
        val params = hashMapOf("venue_id" to venueId.toString())
        // Any value below zero, such as -1, means there is no current location, so the
        // user_location_id key is left out.
        if (currentLocationId > -1) {
            params["user_location_id"] = currentLocationId.toString()
        }
        // Each list item gets its own indexed key, so location ids [4, 9] become location_id[0]=4
        // and location_id[1]=9. Empty lists add no keys.
        for ((index, id) in locationIds.withIndex()) {
            params["location_id[$index]"] = id.toString()
        }
        for ((index, skill) in skills.withIndex()) {
            params["skills[$index]"] = skill
        }
        return membershipAPI.listMembers(createDefaultHeaders(token), params)
                .subscribeOn(Schedulers.io())
                .map { response -> response.members }
                .doOnNext(log())
                .doOnError(consumeError())
    }

    override fun listConversations(token: String): Observable<List<ChatConversation>> {
        return membershipAPI.listConversations(createDefaultHeaders(token), emptyMap())
                .subscribeOn(Schedulers.io())
                .map { response -> response.conversations }
                .doOnError(consumeError())
    }

    override fun listChatMessages(token: String, userId: Int): Observable<List<ChatMessage>> {
        return membershipAPI.listChatMessages(createDefaultHeaders(token), userId)
                .subscribeOn(Schedulers.io())
                .map { response ->
                    response.messages.onEach {
                        // Every message fetched here gets Int.MIN_VALUE as its id, replacing
                        // whatever id the server returned.
                        it.messageId = Int.MIN_VALUE.toLong()
                    }
                }
                .doOnError(consumeError())
    }

    override fun sendChatMessage(token: String, venueId: Int, toUserId: Int, cachedMsg: ChatMessage):
            Observable<ChatMessage> {
        val params = hashMapOf(
                "venue_id" to venueId.toString(),
                "user_id" to toUserId.toString(),
                "message" to cachedMsg.message
        )
        return membershipAPI.sendMessage(createDefaultHeaders(token), params)
                .subscribeOn(Schedulers.io())
                .map { response ->
                    val message = response.message
                    // The server's reply takes the id of the locally cached message, so callers
                    // get back the same id they sent.
                    message.messageId = cachedMsg.messageId
                    message
                }
                .doOnError(consumeError())
    }

    override fun getUnreadMessagesCount(token: String): Observable<Int> {
        return membershipAPI.getUnreadCount(createDefaultHeaders(token))
                .subscribeOn(Schedulers.io())
                .map { response -> response.count }
                .doOnError(consumeError())
    }

    override fun getConnectGroups(token: String, locationId: Int): Single<List<Group>> {
        val observable: Single<List<Group>> = membershipAPI.getConnectGroups(token, locationId)
                .unwrap()
                .map { response -> response.groups }
                .map { sectionsResponse -> sectionsResponse.separateSectionIntoGroups() }
                .map { it.filter { group -> group !is InvalidGroup }.toList() }
        return observable.onNewThread()
    }

    private fun consumeError(): Consumer<Throwable> = object : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            LoggerFactory.getLogger(this).warn("Error getting from API", throwable)
            // For an HttpException the throw inside doOnError makes RxJava deliver a
            // CompositeException that holds both the original error and this RuntimeException.
            // Other errors are only logged and pass on unchanged.
            if (throwable is HttpException) {
                throw RuntimeException()
            }
        }
    }

    private fun log(): Consumer<List<Member>> = Consumer { }

    /**
     * The token is sent as an access_token header, and this map is the only header given to each
     * call that uses it.
     */
    private fun createDefaultHeaders(token: String): Map<String, String> = hashMapOf("access_token" to token)
}
