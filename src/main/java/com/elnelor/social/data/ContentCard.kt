package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Compact, typed preview of referenced content. [excerpt] is a short text snippet;
 * [media] describes a thumbnail. */
@Serializable
data class ContentCard(
    val kind: String,
    val id: String,
    val available: Boolean,
    val author: PostAuthor? = null,
    val excerpt: String? = null,
    val media: Media? = null,
)
