package prilatia.net.optixapp.connect.data

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.connect.chat.ChatConversation
import prilatia.net.optixapp.connect.chat.ChatMessage
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.OptixDb
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.venue.VenueManager

/**
 * Connect data: the member directory, chats and Connect groups. What is kept on the device is
 * emitted first and then replaced by the server's answer.
 */
class ConnectRepository(
        private val app: PrilatiaApplication,
        retrofit: Retrofit,
        private val auth: AuthManager,
        private val venueManager: VenueManager,
        memoryCache: MemoryCache,
        optixDb: OptixDb) {

    private val remote: RemoteDataStore = ConnectRemoteServer(retrofit.create(ConnectAPI::class.java))
    private val local: LocalDataStore = ConnectDbStore(optixDb, PersistenceUtil(app))
    private val memory: LocalDataStore = ConnectMemoryCache(memoryCache, TimeSource())

    private val token: String get() = auth.accessToken()

    /**
     * The directory, filtered by presence location ids and skills. The unfiltered list is kept and
     * read back when the server cannot be reached.
     */
    fun listMembers(locationIds: List<Int> = emptyList(), skills: List<String> = emptyList()): Observable<List<Member>> =
            members(locationIds, skills).observeOn(AndroidSchedulers.mainThread())

    private fun members(locationIds: List<Int>, skills: List<String>): Observable<List<Member>> {
        val network = remote.listMembers(token, venueManager.venueId, PersistenceUtil.getSelectedVenueLocationId(app), locationIds, skills)
        return if (locationIds.isNotEmpty() || skills.isNotEmpty()) network
        else network.map { local.insertMembers(it) }.onErrorResumeNext(local.listMembersObservable().subscribeOn(Schedulers.io()))
    }

    fun listChatConversations(): Observable<List<ChatConversation>> =
            Observable.concatDelayError(listOf(local.listChatConversationsObservable().subscribeOn(Schedulers.io()), chatConversationsRestObservable()))
                    .observeOn(AndroidSchedulers.mainThread())

    fun chatConversationsRestObservable(): Observable<List<ChatConversation>> =
            remote.listConversations(token).map { local.insertChatConversations(it) }

    fun refreshUnreadMessageCount(): Observable<Int> = remote.getUnreadMessagesCount(token).doOnNext { local.insertUnreadCount(it) }

    fun getUnreadMessagesCount(): Int = local.getUnreadMessageCount()

    /**
     * The conversation with one person; reading it marks the person's messages as read.
     */
    fun listChatMessages(personUserId: Int): Observable<List<ChatMessage>> =
            Observable.concatDelayError(listOf(local.listChatMessagesObservable(personUserId).subscribeOn(Schedulers.io()),
                    remote.listChatMessages(token, personUserId).map { local.insertChatMessages(it, personUserId) }))
                    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Keeps the message as not yet sent, so it shows at once.
     */
    fun sendChatMessageLocally(toUserId: Int, message: String): Observable<ChatMessage> = Observable
            .fromCallable { local.insertChatMessage(ChatMessage.createLocalMessage(auth.userId(), toUserId, message.trim())) }
            .subscribeOn(Schedulers.io())

    /**
     * Sends a kept message and keeps the server's copy in its place.
     */
    fun sendChatMessageNetwork(): Function<ChatMessage, ObservableSource<ChatMessage>> = Function { cached ->
        remote.sendChatMessage(token, venueManager.venueId, cached.toUserId, cached)
                .map { local.insertChatMessage(it) }
                .doOnNext { RxBus.instance().send(Events.ChatMessage()) }
    }

    /**
     * Groups of the Connect page for a location, kept for five minutes.
     */
    fun getConnectGroups(locationId: Int): Single<List<Group>> = memory.getConnectGroups(locationId)
            .switchIfEmpty(remote.getConnectGroups(token, locationId).doOnSuccess { memory.insertConnectGroups(locationId, it) })

    /**
     * Refreshes the directory, the conversations and the unread count; announces new messages.
     */
    fun sync(): Observable<Int> {
        val before = local.getUnreadMessageCount()
        return members(emptyList(), emptyList()).ignoreElements()
                .andThen(chatConversationsRestObservable().ignoreElements())
                .andThen(refreshUnreadMessageCount())
                .doOnNext { if (it != before) RxBus.instance().send(Events.ChatMessage()) }
    }
}
