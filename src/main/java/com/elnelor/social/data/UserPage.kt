package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A page of users; a null next_cursor marks the last page. */
@Serializable
data class UserPage(
    val items: List<UserSummary>,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
