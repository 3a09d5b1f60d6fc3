package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** A mention in a post or comment body: the user and its character range [start, end). */
@Serializable
data class Mention(
    val username: String,
    val start: Int,
    val end: Int,
)
