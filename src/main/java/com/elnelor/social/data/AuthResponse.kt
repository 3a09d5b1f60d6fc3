package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Reply of register and login: the session token and the account it belongs to. */
@Serializable
data class AuthResponse(
    val token: String? = null,
    val account: Account,
)
