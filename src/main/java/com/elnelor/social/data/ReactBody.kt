package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * Internal to the data layer; encodes as a single emoji field in JSON.
 */
@Serializable internal data class ReactBody(val emoji: String)
