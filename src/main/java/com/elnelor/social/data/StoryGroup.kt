package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** One author's stories in the strip; unseen is true while any of them is unseen. */
@Serializable
data class StoryGroup(
    val author: PostAuthor,
    val unseen: Boolean,
)
