package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * Encodes as a single JSON field named password; file-private.
 */
@Serializable
private data class PasswordBody(val password: String)
