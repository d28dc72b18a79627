/*
 * Declares the Retrofit endpoints for the connect groups and the member chat: the member
 * directory, conversation history, unread count, one conversation's messages and sending a
 * message. The groups call takes a single access_token header and returns a one-shot Single. The
 * chat calls take a header map and a parameter map built by the caller and return Observables.
 */
package prilatia.net.optixapp.connect.data

import com.google.gson.annotations.Expose

import io.reactivex.Observable
import io.reactivex.Single

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.homepage.model.Group

interface ConnectAPI {

  /**
   * The location id goes in as the location_id query parameter, and the token is sent as is in the
   * access_token header rather than through a header map.
   */
  @GET("members/mobile/connect/")
  fun getConnectGroups(
      @Header("access_token") authToken: String,
      @Query("location_id") locationId: Int): Single<RetrofitResponse<GroupsApiResponse>>

  data class GroupsApiResponse(
      @Expose val groups: List<Group>
  )

  ///
  /// Chat
  ///

  @GET("members/directory/users/")
  fun listMembers(
      @HeaderMap authHeader: Map<String, String>,
      @QueryMap params: Map<String, String>): Observable<DirectoryResponse>

  /**
   * The caller picks the query parameter names and values, since every map entry becomes one query
   * parameter.
   */
  @GET("messages/history/")
  fun listConversations(
      @HeaderMap authHeader: Map<String, String>,
      @QueryMap params: Map<String, String>): Observable<ChatConversationsResponse>

  /**
   * Takes no parameters beyond the headers.
   */
  @GET("messages/unread")
  fun getUnreadCount(@HeaderMap authHeader: Map<String, String>): Observable<UnreadCountResponse>

  /**
   * The {id} path segment is filled with the other person's user id, so each call fetches a single
   * conversation.
   */
  @GET("messages/conversation/{id}")
  fun listChatMessages(
      @HeaderMap authHeader: Map<String, String>,
      @Path("id") personUserId: Int): Observable<ChatMessagesResponse>

  /**
   * Sent as a form-encoded body, where each map entry becomes one form field named by the caller.
   */
  @POST("messages/create/")
  @FormUrlEncoded
  fun sendMessage(
      @HeaderMap authHeader: Map<String, String>,
      @FieldMap params: Map<String, String>): Observable<ChatMessageResponse>

}
