package com.elnelor.social.data

/** What the live socket reports; [LiveWebSocketListener] builds these from [LiveFrame]s. */
sealed interface LiveEvent {
    /** The socket is open and subscribed; state missed while offline should be fetched again. */
    data object Ready : LiveEvent

    data class NewMessage(val conversationId: String, val message: ChatMessage) : LiveEvent

    data class MessageChanged(val conversationId: String, val message: ChatMessage) : LiveEvent

    data class MessageHidden(val conversationId: String, val seq: Long) : LiveEvent

    data class Typing(val conversationId: String, val typing: Boolean, val expiresInMs: Long) : LiveEvent

    data class Read(val conversationId: String, val seq: Long) : LiveEvent

    data class PreferencesChanged(val conversationId: String) : LiveEvent

    data object AccountChanged : LiveEvent

    data object FollowRequestsChanged : LiveEvent

    data class ReactionsChanged(
        val conversationId: String,
        val seq: Long,
        val reactions: List<ReactionCount>,
    ) : LiveEvent

    data class CallChanged(val call: CallInfo) : LiveEvent

    data class CallSignalArrived(val callId: String, val signal: CallSignal) : LiveEvent

    data class Unread(
        val unreadConversations: Long,
        val conversationId: String?,
        val readSeq: Long?,
    ) : LiveEvent
}
