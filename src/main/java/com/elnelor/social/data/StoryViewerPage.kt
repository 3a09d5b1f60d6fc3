/*
 * Serializable page of story viewers; nextCursor is read from next_cursor and defaults to null
 * when that key is absent.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoryViewerPage(
    val items: List<StoryViewer>,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
