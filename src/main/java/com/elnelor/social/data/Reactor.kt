/*
 * Pairs one emoji with the PostAuthor who reacted; isMe is serialized as is_me, defaulting false.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Reactor(
    val emoji: String,
    val user: PostAuthor,
    @SerialName("is_me") val isMe: Boolean = false,
)
