package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of registering this installation's push token. */
@Serializable
internal data class RegisterPushBody(
    @SerialName("installation_id") val installation: String,
    val token: String,
    val build: Int,
)
