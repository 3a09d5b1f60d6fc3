package com.elnelor.social.ui

import com.elnelor.social.data.ReplyPreview

/**
 * A local outgoing row shown until the server confirms it; clientId identifies the row while no
 * server id exists.
 */
data class PendingMessage(
    val clientId: String,
    val body: String,
    val status: PendingStatus = PendingStatus.SENDING,
    val retryable: Boolean = true,
    /** Server error code of the failure. */
    val errorCode: String? = null,
    /** What the row still has to upload; text rows have no upload phase. */
    val kind: PendingKind = PendingKind.TEXT,
    /** Local file of the attachment. */
    val file: String? = null,
    /** Key of the upload. */
    val uploadKey: String? = null,
    /** Id of the uploaded media. */
    val mediaId: String? = null,
    /** Upload progress 0..1; null when unknown. */
    val progress: Float? = null,
    /** Video finalization is in progress (distinct from byte upload). */
    val processing: Boolean = false,
    /** Clip or recording duration for the row's duration label. */
    val durationMs: Int? = null,
    /** Reply target of an outgoing row. */
    val replyTo: ReplyPreview? = null,
)
