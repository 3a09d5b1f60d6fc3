/*
 * Serializable wrapper holding a single Long seq value, encoded under the JSON key seq.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
data class SignalSent(
    val seq: Long
)
