package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One signed-in session of the account; [current] marks the one making the request. */
@Serializable
data class SessionInfo(
    val id: String,
    val current: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
