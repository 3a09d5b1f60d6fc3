/*
 * Serializable page of OrbitPerson items; nextCursor decodes to null when the next_cursor key is
 * absent.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrbitPage(
    val items: List<OrbitPerson>,
    @SerialName("next_cursor") val nextCursor: String? = null,
    val total: Long,
    @SerialName("server_time") val serverTime: String,
)
