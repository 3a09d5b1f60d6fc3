/*
 * Shows a dialog for sending one post into chats. It holds the compose state, loads chat pages
 * through loadConversationsPage, searches users through the API and leaves sending to
 * sharePostToSelected. The states are passed as MutableState objects to ShareDialogItem,
 * ShareDialogItemContent and the send helper, which can write into them. The results then give the
 * done set, which marks sent chats and gates the send button. While busy is true, the dialog
 * cannot be dismissed and the send button stays off.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.data.ConversationSummary
import com.elnelor.social.data.ShareResult
import com.elnelor.social.data.UserSummary
import com.elnelor.social.i18n.localizedString
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The share dialog over the signed-in screens while [SocialState.share] names a post: pick up to
 * five chats (or find a person to open one with), add a short message, send.
 */
@Composable
internal fun ShareDialog(social: SocialState, postId: String) {
    val scope = rememberCoroutineScope()
    // Every state here is remembered under postId, so recompositions keep selection, results and
    // search text for one post, and a different post starts from empty.
    val conversations = remember(postId) { mutableStateOf<List<ConversationSummary>>(emptyList()) }
    val cursor = remember(postId) { mutableStateOf<String?>(null) }
    val loadError = remember(postId) { mutableStateOf<String?>(null) }
    val selected = remember(postId) { mutableStateOf<Set<String>>(emptySet()) }
    val busy = remember(postId) { mutableStateOf(false) }
    val results = remember(postId) { mutableStateOf<List<ShareResult>>(emptyList()) }
    val message = remember(postId) { mutableStateOf("") }
    val error = remember(postId) { mutableStateOf<String?>(null) }
    val query = remember(postId) { mutableStateOf("") }
    val openError = remember(postId) { mutableStateOf("") }
    val users = remember(postId) { mutableStateOf<List<UserSummary>>(emptyList()) }
    // One key for this share, so sending again after a failure repeats the same request.
    val key = remember(postId) { UUID.randomUUID().toString() }
    // Runs once per postId to fetch the first chat page with the still-null cursor. The More
    // button makes the same call with whatever cursor is stored at that time.
    LaunchedEffect(postId) { loadConversationsPage(social, cursor, conversations, loadError) }
    // A chat counts as done only when its result has no error. With results A (ok) and B (error),
    // done is {A}, so B can be picked and sent again.
    val done = results.value.filter { it.error == null }.map { it.conversationId }.toSet()
    AlertDialog(
        onDismissRequest = { if (!busy.value) social.share = null },
        title = { Row { ShareInChatLabel() } },
        text = {
            Column {
                Row {
                    OutlinedTextField(query.value, { query.value = it }, label = { SearchTitle() }, singleLine = true, modifier = Modifier.weight(1f))
                    // The search button stays off for a blank query. A failed search turns into an
                    // empty list rather than an error message. Only the first page of users is
                    // requested, because the cursor passed is null.
                    IconButton(enabled = query.value.isNotBlank(), onClick = {
                        scope.launch { users.value = runCatching { social.api.searchUsers(query.value.trim(), null).items }.getOrDefault(emptyList()) }
                    }) { Icon(AppIcons.Search, contentDescription = localizedString(R.string.search_submit)) }
                }
                if (openError.value.isNotEmpty()) Text(openError.value, color = ember)
                loadError.value?.let { Text(it, color = ember) }
                val rows = conversations.value
                // Hits are hidden as soon as the query is blanked, although users keeps the last
                // results until the next search replaces them.
                val found = if (query.value.isBlank()) emptyList() else users.value
                val item = ShareDialogItem(rows, done, selected, busy, results)
                val userRow = ShareDialogItemContent(found, scope, social, busy, conversations, selected, query, openError)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                    // User rows come first and have no key, so they are placed by index above the
                    // chat rows.
                    items(found.size) { index -> userRow.invoke(this, index, currentComposer, 0) }
                    // Chat rows are keyed by conversation id, and LazyColumn needs each of those
                    // keys to be distinct within rows.
                    items(rows.size, key = { rows[it].id }) { index -> with(item) { Item(index) } }
                    // The empty note needs both no chats and no load error, so a failed first load
                    // shows only the error text above the list.
                    if (rows.isEmpty() && loadError.value == null) item { EmptyChatText() }
                    // The More button is offered only while cursor is non-null. Each tap loads
                    // with the stored cursor into the same list and error states.
                    if (cursor.value != null) item {
                        TextButton(onClick = { scope.launch { loadConversationsPage(social, cursor, conversations, loadError) } }) { MoreChatLabel() }
                    }
                }
                OutlinedTextField(message.value, { message.value = it }, label = { OptionalShortMessageText() }, modifier = Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = ember) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value && selected.value.any { it !in done },
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch { sharePostToSelected(social, postId, key, selected, done, message, results, error, busy) }
                },
            ) { Text(localizedString(R.string.messages_submit)) }
        },
        dismissButton = { TextButton(onClick = { social.share = null }, enabled = !busy.value) { CancelLabel() } },
    )
}
