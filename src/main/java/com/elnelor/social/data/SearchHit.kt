/*
 * Holds one search result decoded from JSON, mapping the snake_case keys from_me and created_at
 * onto properties.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchHit(
    val seq: Long,
    @SerialName("from_me") val fromMe: Boolean,
    val sender: String,
    @SerialName("created_at") val createdAt: String,
    val excerpt: String,
)
