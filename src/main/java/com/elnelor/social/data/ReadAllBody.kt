package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Request body with a required, nullable `up_to` key.
@Serializable
internal data class ReadAllBody(@SerialName("up_to") val upTo: String?)
