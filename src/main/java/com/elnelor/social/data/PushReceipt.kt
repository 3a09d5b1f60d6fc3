package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What happened to one push on this device, with the notification settings at that moment. */
@Serializable
data class PushReceipt(
    val push: String,
    val result: String,
    val permission: Boolean,
    @SerialName("app_enabled") val appEnabled: Boolean,
    @SerialName("messages_importance") val messagesImportance: Int,
    @SerialName("calls_importance") val callsImportance: Int,
    @SerialName("interruption_filter") val interruptionFilter: Int,
    @SerialName("full_screen") val fullScreen: Boolean,
    @SerialName("delay_ms") val delayMs: Long?,
)
