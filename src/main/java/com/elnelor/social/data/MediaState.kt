package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Processing state of a media attachment. */
@Serializable
enum class MediaState {
    /**
     * Decoding a state string not listed here throws under default Json settings.
     */
    @SerialName("processing") PROCESSING,
    @SerialName("ready") READY,
    @SerialName("failed") FAILED,
}
