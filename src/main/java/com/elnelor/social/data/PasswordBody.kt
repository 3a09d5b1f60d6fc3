package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * Encodes as a single JSON field named password, left out when null; internal.
 */
@Serializable
internal data class PasswordBody(val password: String?)
