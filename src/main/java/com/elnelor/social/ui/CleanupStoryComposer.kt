package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal suspend fun cleanupStoryComposer(cleanup: CoroutineScope, social: SocialState, request: MutableState<String>, uploadKey: MutableState<String>) {
    // Best-effort cancellation of the pending story and upload; failures are ignored.
    runCatching { social.api.cancelStory(request.value) }
    // Each cancel is wrapped separately so a failed story cancel still lets the upload cancel run.
    runCatching { social.api.cancelUpload(uploadKey.value) }
    // The scope is cancelled last so both cancel calls get their turn before its work stops.
    cleanup.cancel()
}
