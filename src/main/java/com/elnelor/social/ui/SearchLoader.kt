package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.SearchHit

/**
 * One page fetch for the search overlay: flips [loading] on, asks [chat] for the page after the last loaded hit
 * (the last item's `seq` is the cursor), appends it, and records `hasMore`. A failure stores its backend code in
 * [failed]; [loading] is cleared in every case.
 */
internal class SearchLoader(
    private val chat: ChatViewModel,
    private val loading: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val items: MutableState<List<SearchHit>>,
    private val more: MutableState<Boolean>,
    private val failed: MutableState<String?>,
) {
    suspend fun load() {
        loading.value = true
        try {
            val q = query.value.trim()
            // The last hit's seq is the cursor; on an empty list it is null, so the first page is
            // fetched.
            val cursor = items.value.lastOrNull()?.seq
            val page = chat.search(q, cursor)
            // Appends rather than replaces, so each call extends the list and a new query needs
            // items cleared first.
            items.value = items.value + page.items
            more.value = page.hasMore
        } catch (e: ApiException) {
            // Only ApiException is caught here; any other exception propagates, though finally
            // still clears loading.
            failed.value = e.code
        } finally {
            loading.value = false
        }
    }
}
