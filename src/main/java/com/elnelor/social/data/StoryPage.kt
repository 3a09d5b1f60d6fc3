package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A page of one user's stories; a null next_cursor marks the last page. */
@Serializable
data class StoryPage(
    val items: List<Story>,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
