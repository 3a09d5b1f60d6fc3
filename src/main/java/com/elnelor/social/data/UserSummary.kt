package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One user in a list (followers, following, search results). */
@Serializable
data class UserSummary(
    val username: String,
    @SerialName("display_name") val displayName: String,
    /** The signed-in user's own entry. */
    @SerialName("is_self") val isSelf: Boolean = false,
)
