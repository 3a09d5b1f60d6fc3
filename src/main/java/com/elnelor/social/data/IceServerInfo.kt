/*
 * Serializable server entry whose URL list shares one username and credential; all three keys are
 * required when decoding.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
data class IceServerInfo(
    val urls:       List<String>,
    val username:   String,
    val credential: String
)
