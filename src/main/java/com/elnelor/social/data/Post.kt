/*
 * Describes one post decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * properties.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults must appear in the JSON; missing counts, the like flag and lists
 * decode as zero, false or empty.
 */
@Serializable
data class Post(
    val id: String,
    val author: PostAuthor,
    val body: String,
    val visibility: Visibility,
    @SerialName("created_at") val createdAt: String,
    @SerialName("is_owner") val isOwner: Boolean,
    @SerialName("like_count") val likeCount: Long = 0,
    @SerialName("comment_count") val commentCount: Long = 0,
    @SerialName("liked_by_viewer") val likedByViewer: Boolean = false,
    val media: List<Media> = emptyList(),
    val mentions: List<Mention> = emptyList(),
)
