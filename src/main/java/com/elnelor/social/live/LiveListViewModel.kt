/*
 * Keeps a paged list of live streams from the API in Compose state. Creating the model starts the
 * first load. refresh reloads from the first page, more appends the page after the stored cursor,
 * and retry repeats whichever kind failed. Each load takes a sequence number, and only the newest
 * load writes results, errors or the loading flags.
 */
package com.elnelor.social.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.StreamInfo

import kotlinx.coroutines.launch

class LiveListViewModel(
    private val api: ApiClient,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    var items by mutableStateOf<List<StreamInfo>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var errorCode by mutableStateOf<String?>(null)
        private set
    var errorOnMore by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(false)
        private set

    private var cursor: String? = null
    private var newest = 0   // geride kalan istekler üstüne yazmasın

    init {
        load(after = null)
    }

    fun refresh() {
        refreshing = true
        load(after = null)
    }

    fun more() {
        // Nothing is requested while a load is running or after a page came back with no cursor,
        // so the same page is not fetched twice.
        if (loading || cursor == null) return
        load(after = cursor)
    }

    fun retry() {
        if (errorOnMore) more() else refresh()
    }

    private fun load(after: String?) {
        // For example, if a refresh (2) starts while page load 1 is still running, load 1 returns
        // without writing and cannot clear the flags that load 2 owns.
        val mine = ++newest
        loading = true
        errorCode = null
        viewModelScope.launch {
            try {
                val page = api.streams(after)
                if (mine != newest) return@launch
                // Sayfalar üst üste binebilir; aynı kimlikli kayıtlar elenir.
                items = if (after == null) page.items else (items + page.items).distinctBy { it.id }
                cursor = page.nextCursor
                hasMore = cursor != null
            } catch (e: ApiException) {
                if (mine != newest) return@launch
                // Tells retry whether to append again or reload from the start.
                errorOnMore = after != null
                // A 401 calls onUnauthorized and leaves errorCode null.
                if (e.status == 401) onUnauthorized() else errorCode = e.code
            } finally {
                if (mine == newest) {
                    loading = false
                    refreshing = false
                }
            }
        }
    }
}
