/*
 * Serializable media entry holding an id and an alt string, both required when decoding.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
data class PostMediaInput(
    val id: String,
    val alt: String,
)
