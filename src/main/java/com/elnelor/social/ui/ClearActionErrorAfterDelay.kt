package com.elnelor.social.ui

import kotlinx.coroutines.delay

/**
 * ActionError banner'ını 5 saniye sonra otomatik temizle.
 */
internal suspend fun clearActionErrorAfterDelay(viewModel: ConversationListViewModel) {
    // Runs in the caller's coroutine; if it is cancelled before five seconds pass, the error
    // stays.
    delay(5000)
    viewModel.actionError = null
}
