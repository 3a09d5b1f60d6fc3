/*
 * Shares a post to the selected conversations not yet sent to, then merges the returned results
 * into the stored list. It reports a localized error on failure and clears busy in every case.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.R
import com.elnelor.social.data.ShareResult
import com.elnelor.social.i18n.L10n

internal suspend fun sharePostToSelected(
    social: SocialState,
    postId: String,
    idempotencyKey: String,
    selected: MutableState<Set<String>>,
    alreadySent: Set<String>,
    sharedMessage: MutableState<String>,
    shareResults: MutableState<List<ShareResult>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // For example, selected {a, b, c} with alreadySent {b} gives [a, c]. An empty list is still
    // sent.
    val ids = selected.value.filterNot { it in alreadySent }
    try {
        try {
            val results = social.api.sharePost(postId, idempotencyKey, ids, sharedMessage.value)
            // Replace earlier results for the same conversations with the new ones
            shareResults.value = shareResults.value.filterNot { it.conversationId in ids } + results
        } catch (e: Exception) {
            // The stored results stay unchanged when the call fails.
            error.value = L10n.text(R.string.ui_gonderim_tamamlanamadi_ayni_islemle__097037)
        }
    } finally {
        busy.value = false
    }
}
