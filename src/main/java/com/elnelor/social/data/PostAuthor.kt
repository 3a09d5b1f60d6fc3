/*
 * Serializable author record; JSON keys display_name and avatar_id map to these properties, and a
 * missing avatar_id decodes as null.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PostAuthor(
    val username: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_id") val avatarId: String? = null,
)
