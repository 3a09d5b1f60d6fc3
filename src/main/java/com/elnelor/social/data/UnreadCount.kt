package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Number of unread notifications. */
@Serializable
data class UnreadCount(@SerialName("unread_count") val unreadCount: Long)
