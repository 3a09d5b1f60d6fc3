/*
 * Serializable page of Post items; JSON key next_cursor maps to nextCursor, which decodes as null
 * when absent.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PostPage(
    val items: List<Post>,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
