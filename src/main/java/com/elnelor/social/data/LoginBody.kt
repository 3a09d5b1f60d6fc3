package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * Internal to the data layer; client defaults to "android" when not given.
 */
@Serializable
internal data class LoginBody(
    val identifier: String,
    val password: String,
    val client: String = "android",
)
