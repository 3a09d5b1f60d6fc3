/*
 * Pairs an OrbitPerson with a server_time string that has no default, so decoding fails if the key
 * is missing.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrbitCard(
    val person: OrbitPerson,
    @SerialName("server_time") val serverTime: String,
)
