package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One viewer of a story. */
@Serializable
data class StoryViewer(
    val username: String,
    @SerialName("display_name") val displayName: String,
)
