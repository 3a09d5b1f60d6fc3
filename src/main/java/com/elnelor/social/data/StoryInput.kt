package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Body of saving a story: the uploaded media id and the caption, each left out when null. */
@Serializable
data class StoryInput(
    val media: String?,
    val caption: String?,
)
