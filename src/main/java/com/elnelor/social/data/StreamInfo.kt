/*
 * Describes one stream, decoded from JSON with snake_case keys, and reports whether it has
 * stopped.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when a field without a default, such as server_now, is absent.
 */
@Serializable
data class StreamInfo(
    val id: String,
    val title: String,
    val state: String,
    @SerialName("end_reason") val endReason: String? = null,
    val broadcaster: PostAuthor,
    @SerialName("is_mine") val isMine: Boolean = false,
    @SerialName("viewer_count") val viewerCount: Int = 0,
    @SerialName("live_at") val liveAt: String? = null,
    @SerialName("server_now") val serverNow: String,
) {
    /**
     * Either terminal state, ended or failed, counts as finished; any other state string does not.
     */
    val finished get() = state == "ended" || state == "failed"
}
