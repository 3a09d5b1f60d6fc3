/*
 * Serializable payload holding only a username, visible only inside this module.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
internal data class OpenConversationBody(val username: String)
