/*
 * Serializable payload for a user report, with snake_case JSON keys for the id fields set through
 * SerialName.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only reason and details lack defaults, so every caller must pass them, even when details is
 * null.
 */
@Serializable
internal data class ReportBody(
    @SerialName(
        "post_id",
    )
    val postId: String? = null,
    @SerialName(
        "comment_id",
    )
    val commentId: String? = null,
    val username: String? = null,
    @SerialName(
        "stream_id",
    )
    val streamId: String? = null,
    @SerialName(
        "stream_message_id",
    )
    val streamMessageId: String? = null,
    val reason: ReportReason,
    val details: String?,
)
