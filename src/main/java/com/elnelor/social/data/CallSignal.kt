package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * A single call signal: its sequence number, its kind and its payload.
 */
@Serializable
data class CallSignal(
    val seq: Long,
    val kind: String,
    val payload: String,
)
