/*
 * Serializable page of notifications, with a paging cursor and an unread count.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to a null cursor and a zero count.
 */
@Serializable
data class NotificationPage(
    val items: List<AppNotification>,
    @SerialName("next_cursor") val nextCursor: String? = null,
    @SerialName("unread_count") val unreadCount: Long = 0,
)
