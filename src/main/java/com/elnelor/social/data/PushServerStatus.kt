/*
 * Decodes push server status from JSON: server_enabled is required, and registered defaults to
 * false when the field is absent.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class PushServerStatus(
    @SerialName("server_enabled") val serverEnabled: Boolean,
    val registered: Boolean = false,
)
