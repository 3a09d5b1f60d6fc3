/*
 * Decodes one page of comments; a missing or null next_cursor leaves nextCursor null.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentPage(
    val items: List<Comment>,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
