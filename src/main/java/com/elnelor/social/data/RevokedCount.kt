/*
 * Serializable wrapper that reads a single JSON revoked number as a Long.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
data class RevokedCount(
    val revoked: Long,
)
