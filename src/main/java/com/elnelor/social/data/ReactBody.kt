package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * Private to this file; encodes as a single emoji field in JSON.
 */
@Serializable private data class ReactBody(val emoji: String)
