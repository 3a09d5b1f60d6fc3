package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * Private, so only this file can build it; client defaults to "android" when not given.
 */
@Serializable
private data class LoginBody(
    val identifier: String,
    val password: String,
    val client: String = "android",
)
