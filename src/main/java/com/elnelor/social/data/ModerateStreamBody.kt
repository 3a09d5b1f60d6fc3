/*
 * Serializable module-internal payload pairing a username with an action string.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ModerateStreamBody(val username: String, val action: String)
