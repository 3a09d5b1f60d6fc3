package com.elnelor.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.UserSummary
import com.elnelor.social.i18n.localizedString
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Searching people by part of their name; the results come in pages and open the profiles. */
@Composable
fun SearchScreen(app: AppViewModel, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<UserSummary>?>(null) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }
    // An empty cursor asks for the first page.
    fun page(after: String) {
        // Cancelling first stops an older request from writing its results over a newer search.
        job.value?.cancel()
        loading.value = true
        error.value = null
        job.value = scope.launch {
            try {
                // Uses submitted, the text trimmed at the tap, so paging continues the same search
                // even after the field is edited.
                val page = runUserSearch(app.api, submitted, after)
                // The first page replaces the list; later pages are appended to it.
                results.value = if (after.isEmpty()) page.items else results.value.orEmpty() + page.items
                cursor.value = page.nextCursor
            } catch (e: ApiException) {
                // A 401 signs the user out; other API errors show their code; other exceptions are
                // not caught here.
                if (e.status == 401) app.signedOut() else error.value = e.code
            } finally { loading.value = false }
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item("form") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, content = ComposableSingletonsScreens.backIcon)
                    Text(localizedString(R.string.search_title), style = MaterialTheme.typography.titleLarge, color = navy)
                }
                FormField(localizedString(R.string.search_label), query.value, { query.value = it }, hint = localizedString(R.string.search_hint))
                Button(
                    onClick = { submitted.value = query.value.trim(); results.value = null; page("") },
                    content = ComposableSingletonsScreens.searchText,
                )
                ErrorText(error.value)
            }
        }
        // Keys must be unique; a username that appears on two pages would make the list throw.
        items(results.value.orEmpty(), key = { it.username }) { user ->
            PersonRow(user, onOpen = { onOpenProfile(user.username) }) {}
        }
        item("end") {
            when {
                loading.value -> LoadingIndicator()
                // Load more is hidden while an error is shown.
                cursor.value != null && error.value == null -> OutlinedButton(
                    onClick = { page(cursor.value.orEmpty()) },
                    content = ComposableSingletonsScreens.loadMoreText,
                )
                // results is null before the first search, so this message appears only after a
                // search returns nothing.
                results.value?.isEmpty() == true -> Text(localizedString(R.string.search_empty), color = inkSoft)
            }
        }
    }
}
