/*
 * Holds one comment decoded from JSON, with SerialName mapping its snake_case keys onto these
 * camelCase properties.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing mentions key decodes as an empty list, but every other field must be present.
 */
@Serializable
data class Comment(
    val id: String,
    @SerialName("post_id") val postId: String,
    val author: PostAuthor,
    val body: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("is_author") val isAuthor: Boolean,
    @SerialName("can_delete") val canDelete: Boolean,
    val mentions: List<Mention> = emptyList(),
)
