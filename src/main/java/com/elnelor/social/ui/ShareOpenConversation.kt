/*
 * Opens a conversation with the user through the API, then merges it into the share dialog's list,
 * selection and search query. Any exception becomes a localized error and leaves those three
 * states unchanged.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.R
import com.elnelor.social.data.ConversationSummary
import com.elnelor.social.data.UserSummary
import com.elnelor.social.i18n.L10n

suspend fun shareOpenConversation(
    social: SocialState,
    user: UserSummary,
    conversations: MutableState<List<ConversationSummary>>,
    selected: MutableState<Set<String>>,
    query: MutableState<String>,
    error: MutableState<String>
) {
    runCatching { social.api.openConversation(user.username) }
        .onSuccess { conversation ->
            if (conversations.value.none { it.id == conversation.id }) {
                conversations.value = listOf(conversation) + conversations.value
            }
            // At most five conversations can be selected.
            if (selected.value.size < 5) selected.value = selected.value + conversation.id
            // Runs whether or not the selection grew. With five already selected, the conversation
            // is still listed and the query cleared, but it stays unselected.
            query.value = ""
        }
        .onFailure { error.value = L10n.text(R.string.ui_bu_kisi_mesaj_kabul_etmiyor_48541c) }
}
