package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Request body for ending a call; `reason` is optional and omitted when null. */
@Serializable
data class EndCallBody(val reason: String? = null)
