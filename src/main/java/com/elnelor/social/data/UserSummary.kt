package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One user in a list (followers, following, search results). */
@Serializable
data class UserSummary(
    val username: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_id") val avatarId: String? = null,
    /** The viewer's relation to this user: "none", "requested" or "following". */
    @SerialName("follow_state") val followState: String = "none",
    /** The signed-in user's own entry. */
    @SerialName("is_self") val isSelf: Boolean = false,
)
