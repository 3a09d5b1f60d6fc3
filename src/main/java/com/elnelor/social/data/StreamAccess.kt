/*
 * Serializable pairing of a StreamInfo with a url and token; none has a default, so all three must
 * be present.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable data class StreamAccess(val stream: StreamInfo, val url: String, val token: String)
