package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Request body for changing the account e-mail; includes the password when given. */
@Serializable
data class EmailChangeBody(val email: String, val password: String?)
