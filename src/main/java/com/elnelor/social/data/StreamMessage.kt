package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** One chat message of a live stream, ordered by seq. */
@Serializable
data class StreamMessage(
    val id: String,
    val seq: Long,
    val author: PostAuthor,
    val body: String,
)
