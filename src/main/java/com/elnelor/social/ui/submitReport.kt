/*
 * Sends the chosen reason and details through send, then flags the report as sent.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ReportReason

suspend fun submitReport(
    send: suspend (ReportReason, String) -> Unit,
    reasonState: MutableState<ReportReason>,
    detailsState: MutableState<String>,
    sentState: MutableState<Boolean>,
) {
    send(
        reasonState.value,
        detailsState.value,
    )
    // Skipped if send throws.
    sentState.value = true
}
