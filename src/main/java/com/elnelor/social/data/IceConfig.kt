/*
 * Serializable wrapper decoded from a JSON object whose servers array holds the server entries.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
data class IceConfig(val servers: List<IceServerInfo>)
