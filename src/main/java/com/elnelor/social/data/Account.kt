package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in account. A data class: a refreshed account replaces the shown one only when it differs. */
@Serializable
data class Account(
    val id: String,
    val username: String,
    @SerialName("display_name") val displayName: String = "",
    /** A [com.elnelor.social.ui.PlanetPalette] id; the app's theme follows it. */
    @SerialName("planet_color") val planetColor: String = "ocean",
    val bio: String = "",
    @SerialName("avatar_id") val avatarId: String? = null,
    val email: String = "",
    @SerialName("email_verified") val emailVerified: Boolean = false,
    /** The new address of an email change waiting for its confirmation link. */
    @SerialName("pending_email") val pendingEmail: String? = null,
    val phone: String? = null,
)
