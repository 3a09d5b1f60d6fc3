package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One in-app notification; actor is null when the acting account is gone. */
@Serializable
data class AppNotification(
    val id: String,
    val kind: NotificationKind,
    val actor: PostAuthor? = null,
    val available: Boolean,
    val read: Boolean,
    /** The post a like, comment or mention is about, and the comment. */
    @SerialName("post_id") val postId: String? = null,
    @SerialName("comment_id") val commentId: String? = null,
)
