package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One story; published_at stays null until the story is published. */
@Serializable
data class Story(
    val id: String,
    @SerialName("published_at") val publishedAt: String? = null,
    val media: Media? = null,
    val caption: String? = null,
)
