package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of a profile update; a null planet colour is left out and keeps the current one. */
@Serializable
internal data class ProfileBody(
    val username: String,
    @SerialName("display_name") val displayName: String,
    val bio: String,
    @SerialName("planet_color") val planetColor: String?,
)
