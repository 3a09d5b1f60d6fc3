package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * Absent mine in the JSON decodes as false; count is a Long.
 */
@Serializable
data class ReactionCount(
    val emoji: String,
    val count: Long,
    /** true when the calling user reacted with this emoji */
    val mine: Boolean = false,
)
