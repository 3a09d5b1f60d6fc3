package com.elnelor.social.data

import kotlinx.serialization.json.Json

// This file shows part 4 of 14 of the ApiClient class. This part holds the suspending
// calls that open, list, fetch, send and react to conversations and messages, each
// built from a path and a JSON body and decoded from the response.
// Members used here, declared in other parts:
//   private fun encode(value: String): String
//   private fun cursorQuery(cursor: String?): String
//   private suspend fun execute(method: String, path: String, s: String?): String
class ApiClient(
    private val baseUrl: String,
    private val client: HttpClient,
    private val tokenAccess: TokenAccess,
    private val json: Json,
) {

    // --- conversations -----------------------------------------------------

    /** Opens the conversation with [username]. */
    suspend fun openConversation(username: String): ConversationSummary =
        json.decodeFromString(ConversationSummary.serializer(), execute("POST", "conversations",
            json.encodeToString(OpenConversationBody.serializer(), OpenConversationBody(username))))

    /**
     * The query string comes whole from cursorQuery, including for a null cursor, and is appended
     * with no separator of its own.
     */
    suspend fun conversations(cursor: String?): ConversationPage =
        json.decodeFromString(ConversationPage.serializer(),
            execute("GET", "conversations${cursorQuery(cursor)}", null))

    /**
     * The id is encoded before it joins the path, so characters such as slash or question mark
     * stay inside one path segment.
     */
    suspend fun conversation(id: String): ConversationSummary =
        json.decodeFromString(ConversationSummary.serializer(),
            execute("GET", "conversations/${encode(id)}", null))

    /**
     * Fixed path with no body, decoded as UnreadConversations.
     */
    suspend fun unreadConversations(): UnreadConversations =
        json.decodeFromString(UnreadConversations.serializer(),
            execute("GET", "conversations/unread-count", null))

    // --- messages ----------------------------------------------------------

    suspend fun messages(id: String): MessageSlice =
        json.decodeFromString(MessageSlice.serializer(),
            execute("GET", "conversations/${encode(id)}/messages", null))

    /** Older messages, before [seq]. */
    suspend fun messagesBefore(id: String, seq: Long): MessageSlice =
        json.decodeFromString(MessageSlice.serializer(),
            execute("GET", "conversations/${encode(id)}/messages?before_seq=$seq", null))

    /** Messages after [seq]. */
    suspend fun messagesAfter(id: String, seq: Long): MessageSlice =
        json.decodeFromString(MessageSlice.serializer(),
            execute("GET", "conversations/${encode(id)}/messages?after_seq=$seq", null))

    /**
     * Sends a message to conversation id; text and mediaId are both nullable and passed through as
     * given, and replyToSeq is null unless set. clientMessageId is supplied by the caller, not
     * generated here, so the same value goes out each time the call is repeated with it.
     */
    suspend fun sendMessage(
        id: String, text: String?, clientMessageId: String,
        mediaId: String? = null, replyToSeq: Long? = null,
    ): ChatMessage = json.decodeFromString(ChatMessage.serializer(),
        execute("POST", "conversations/${encode(id)}/messages",
            json.encodeToString(SendMessageBody.serializer(),
                SendMessageBody(text, clientMessageId, mediaId, replyToSeq))))

    /**
     * PUT with the message seq placed straight in the path; only id goes through encode, since a
     * Long prints as digits only.
     */
    suspend fun react(id: String, seq: Long, emoji: String): ReactionsAnswer =
        json.decodeFromString(ReactionsAnswer.serializer(),
            execute("PUT", "conversations/${encode(id)}/messages/$seq/reaction",
                json.encodeToString(ReactBody.serializer(), ReactBody(emoji))))

}
