package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of registration. */
@Serializable
internal data class RegisterBody(
    val email: String,
    val username: String,
    @SerialName("display_name") val displayName: String,
    val password: String,
    val phone: String,
)
