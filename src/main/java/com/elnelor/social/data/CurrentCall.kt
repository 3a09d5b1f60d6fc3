package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** The current call, or null when there is none. */
@Serializable
data class CurrentCall(val call: CallInfo? = null)
