package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * A list of call signals.
 */
@Serializable
data class CallSignals(
    val items: List<CallSignal>,
)
