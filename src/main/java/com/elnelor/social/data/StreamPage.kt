package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A page of live streams; a null next_cursor marks the last page. */
@Serializable
data class StreamPage(
    val items: List<StreamInfo>,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
