/*
 * Each class has one property that Gson fills from the JSON "response" value: a member list, a
 * conversation list, a message list, a single message, or the unread count as an Int.
 */
package prilatia.net.optixapp.connect.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import prilatia.net.optixapp.connect.chat.ChatConversation
import prilatia.net.optixapp.connect.chat.ChatMessage
import prilatia.net.optixapp.connect.directory.Member

// The chat and directory calls read the envelope's payload ("response") straight into these.

class DirectoryResponse(@Expose @SerializedName("response") val members: List<Member>)

class ChatConversationsResponse(@Expose @SerializedName("response") val conversations: List<ChatConversation>)

class ChatMessagesResponse(@Expose @SerializedName("response") val messages: List<ChatMessage>)

class ChatMessageResponse(@Expose @SerializedName("response") val message: ChatMessage)

class UnreadCountResponse(@Expose @SerializedName("response") val count: Int)
