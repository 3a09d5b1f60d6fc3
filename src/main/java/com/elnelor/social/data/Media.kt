/*
 * Serializable record of one media attachment, with its dimensions, kind, processing state and
 * optional details.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from input take the defaults shown, and durationMs and errorCode are read from
 * snake_case keys.
 */
@Serializable
data class Media(
    val id: String,
    val width: Int,
    val height: Int,
    val alt: String = "",
    val kind: MediaKind = MediaKind.PHOTO,
    val state: MediaState = MediaState.READY,
    @SerialName("duration_ms") val durationMs: Int? = null,
    @SerialName("error_code") val errorCode: String? = null,
    val waveform: List<Int>? = null,
)
