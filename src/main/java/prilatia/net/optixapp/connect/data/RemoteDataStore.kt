/*
 * Server side of the Connect data, which ConnectRepository pairs with the local store. Every call
 * takes the access token; the list, send and count calls return Observables, and Connect groups
 * return a Single.
 */
package prilatia.net.optixapp.connect.data

import io.reactivex.Observable
import io.reactivex.Single

import prilatia.net.optixapp.connect.chat.ChatConversation
import prilatia.net.optixapp.connect.chat.ChatMessage
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.homepage.model.Group

interface RemoteDataStore {
    /**
     * currentLocationId is the selected venue location; locationIds and skills narrow the result,
     * and ConnectRepository passes empty lists for the whole directory.
     */
    fun listMembers(token: String, venueId: Int, currentLocationId: Int, locationIds: List<Int>, skills: List<String>): Observable<List<Member>>
    fun listConversations(token: String): Observable<List<ChatConversation>>
    fun listChatMessages(token: String, userId: Int): Observable<List<ChatMessage>>
    fun sendChatMessage(token: String, venueId: Int, toUserId: Int, cachedMsg: ChatMessage): Observable<ChatMessage>
    fun getUnreadMessagesCount(token: String): Observable<Int>
    fun getConnectGroups(token: String, locationId: Int): Single<List<Group>>
}
