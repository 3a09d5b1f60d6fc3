package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Server-side hint whether discovery is available. */
@Serializable
data class DiscoveryAvailability(val available: Boolean)
