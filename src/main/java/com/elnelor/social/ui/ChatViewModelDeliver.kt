/*
 * Sends one pending message, reusing its media id or uploading media first, then merges the
 * server's copy and catches up if seqs were skipped. On an API error the item is marked failed,
 * and its client id is always cleared from the sending and job tracking.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ApiException

internal suspend fun ChatViewModel.deliverItem(item: PendingMessage) {
    try {
        val mediaId = item.mediaId ?: uploadFor(item)
        val sent = api.sendMessage(
            conversationId = conversationId,
            body = item.body,
            clientMessageId = item.clientId,
            mediaId = mediaId,
            replyToSeq = item.replyTo?.seq,
        )
        // This is checked before merge, which may move lastSeq. For example, with last seq 7 and a
        // sent seq of 9, seq 8 was missed, so catchUp runs.
        val hasGap = sent.seq > lastSeq() + 1
        merge(listOf(sent))
        if (hasGap) catchUp()
    } catch (e: ApiException) {
        if (e.status == 401) onUnauthorized()
        if (e.status == 404 && item.kind == PendingKind.TEXT) {
            closed = true
        }
        // Status 0, 429, any 5xx, or the processing_slow code mark the failure as retryable; all
        // others are final.
        val retryable =
            e.status == 0 || e.status == 429 || e.status >= 500 || e.code == "processing_slow"
        update(item.clientId) {
            it.copy(
                status = PendingStatus.FAILED,
                retryable = retryable,
                errorCode = e.code,
                progress = null,
                processing = false,
            )
        }
    } finally {
        // This runs on success, on API failure and on any other exception.
        sending.remove(item.clientId)
        jobs.remove(item.clientId)
    }
}
