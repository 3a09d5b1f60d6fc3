/*
 * Fetches the conversation page after the stored cursor, appends its items and advances the
 * cursor; on any failure it sets a localized error and leaves list and cursor unchanged.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.R
import com.elnelor.social.data.ConversationSummary
import com.elnelor.social.i18n.L10n

internal suspend fun loadConversationsPage(
    social: SocialState,
    cursor: MutableState<String?>,
    conversations: MutableState<List<ConversationSummary>>,
    error: MutableState<String?>
) { runCatching { social.api.conversations(cursor.value) }.onSuccess { page ->
        conversations.value += page.items; cursor.value = page.nextCursor
    }.onFailure { error.value = L10n.text(R.string.ui_sohbetler_yuklenemedi_368b35) } }
