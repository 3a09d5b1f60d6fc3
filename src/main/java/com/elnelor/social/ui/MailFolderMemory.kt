package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailMessage

/**
 * one folder of the mailbox: the loaded rows plus the pagination state, held in
 * snapshot state. once loaded, `refresh` reconciles with the server through one
 * `mailChanges` call instead of refetching page zero, dropping whatever the server
 * no longer reports and ordering the rows by descending uid.
 */
class MailFolderMemory {
    var rows by mutableStateOf<List<MailMessage>>(emptyList())
    var validity by mutableLongStateOf(0)
    var page by mutableIntStateOf(0)
    var total by mutableIntStateOf(0)
    var loaded by mutableStateOf(false)

    /**
     * The first call loads page zero whole; later calls send the highest held uid (0 when empty)
     * and merge the reported changes.
     */
    suspend fun refresh(api: ApiClient, folder: String) {
        if (!loaded) {
            val fresh = api.mailList(folder, 0)
            rows = fresh.messages
            validity = fresh.uidValidity
            total = fresh.total
            page = 0
            loaded = true
            return
        }
        val changes = api.mailChanges(folder, validity, rows.maxOfOrNull { it.uid } ?: 0)
        // Clearing rows first makes the recursive call take the full-load branch, so it recurses
        // once.
        if (changes.reset || changes.more) {
            // the server says not to diff: start over from page zero
            loaded = false
            rows = emptyList()
            return refresh(api, folder)
        }
        val present = changes.present.toSet()
        val unseen = changes.unseen.toSet()
        // Added rows come first so distinctBy keeps the server's copy over a stale local one with
        // the same uid.
        rows = (changes.added + rows)
            .distinctBy { it.uid }
            .filter { it.uid in present }
            .map { it.copy(seen = it.uid !in unseen) }
            .sortedByDescending { it.uid }
        // Total becomes the count of present uids, not the server's paginated total.
        total = present.size
        validity = changes.uidValidity
    }

    /** append the next page; a validity change starts the folder over */
    suspend fun more(api: ApiClient, folder: String) {
        val next = api.mailList(folder, page + 1)
        // Uids from a different validity cannot be mixed with held rows, so the folder reloads
        // from page zero.
        if (next.uidValidity != validity) {
            loaded = false
            return refresh(api, folder)
        }
        rows = (rows + next.messages).distinctBy { it.uid }
        page = next.page
        total = next.total
    }
}
