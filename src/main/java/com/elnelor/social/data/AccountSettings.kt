package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Account settings of the current user.
 */
@Serializable
data class AccountSettings(
    // Privacy
    @SerialName("is_private")          val isPrivate: Boolean,

    // Permissions
    @SerialName("message_permission")  val messagePermission: String,
    @SerialName("call_permission")     val callPermission: String,

    // Notifications
    @SerialName("notify_follow")       val notifyFollow: Boolean,
    @SerialName("notify_like")         val notifyLike: Boolean,
    @SerialName("notify_comment")      val notifyComment: Boolean,
    @SerialName("notify_message")      val notifyMessage: Boolean,
    @SerialName("notify_call")         val notifyCall: Boolean,

    @SerialName("notify_email")        val notifyEmail: Boolean = true,
    @SerialName("notify_mention")      val notifyMention: Boolean = true,

    // Mention permission
    @SerialName("mention_permission")  val mentionPermission: String = "everyone",

    // Number of pending follow requests
    @SerialName("pending_follow_requests") val pendingFollowRequests: Long = 0L
)
