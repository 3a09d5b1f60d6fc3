package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** One in-app notification; actor is null when the acting account is gone. */
@Serializable
data class AppNotification(
    val id: String,
    val kind: NotificationKind,
    val actor: PostAuthor? = null,
    val available: Boolean,
    val read: Boolean,
)
