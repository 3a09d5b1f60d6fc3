package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** One signed-in session of the account. */
@Serializable
data class SessionInfo(val id: String)
