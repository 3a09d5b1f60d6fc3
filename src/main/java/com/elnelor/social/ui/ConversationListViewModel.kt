/*
 * Keeps a paged conversation list in Compose state and reloads it on creation, on refresh, after a
 * preference change and on most live events. Each load takes a ticket from newest, and only the
 * load holding the newest ticket may write the items, cursor, errors or flags. A null cursor
 * fetches the first page and replaces the list, while a cursor appends the next page.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.ConversationSummary
import com.elnelor.social.data.LiveEvent
import kotlinx.coroutines.launch

class ConversationListViewModel(private val api: ApiClient,
                                private val center: MessagingCenter,
                                private val onUnauthorized: () -> Unit) : ViewModel() {
    var items: List<ConversationSummary> by mutableStateOf(emptyList()); private set
    var loading by mutableStateOf(true); private set
    var refreshing by mutableStateOf(false); private set
    var errorCode: String? by mutableStateOf(null); private set
    var errorOnMore by mutableStateOf(false); private set
    var hasMore by mutableStateOf(false); private set
    /**
     * This is kept apart from errorCode, so a failed preference change does not overwrite the
     * list's load error.
     */
    var actionError: String? by mutableStateOf(null)

    private var cursor: String? = null
    /**
     * If a refresh takes ticket 3 while a page fetch holding ticket 2 is still running, the page
     * fetch's result and error are discarded when it returns.
     */
    private var newest = 0

    init {
        load(after = null)
        viewModelScope.launch {
            center.events.collect { event ->
                // Every live event except typing and reaction changes reloads the list.
                when (event) {
                    is LiveEvent.Typing, is LiveEvent.ReactionsChanged -> Unit
                    else -> reload()
                }
            }
        }
    }

    private fun reload() = load(after = null)

    fun refresh() {
        refreshing = true
        load(after = null)
    }

    fun more() {
        if (loading) return
        // A null cursor means the first page has not arrived yet or the last page was reached, so
        // there is nothing more to fetch.
        val current = cursor ?: return
        load(after = current)
    }

    fun retry() {
        // errorOnMore tells whether the last failed load was a next-page fetch, so the same
        // request is repeated.
        if (errorOnMore) more() else refresh()
    }

    fun setPreferences(item: ConversationSummary, pinned: Boolean?, mute: String?) {
        viewModelScope.launch {
            try {
                val updated = api.setPreferences(item.id, pinned, mute)
                // The updated summary is swapped in right away; the reload that follows then
                // fetches the first page again.
                items = items.map { if (it.id == updated.id) updated else it }
                reload()
            } catch (e: ApiException) {
                if (e.status == 401) onUnauthorized()
                actionError = e.code
            }
        }
    }

    private fun load(after: String?) {
        val ticket = ++newest
        loading = true
        errorCode = null
        viewModelScope.launch {
            // Count ticket taken before the request; applyCount pairs it with the page's unread count.
            val countTicket = center.countTicket()
            try {
                val page = api.conversations(after)
                if (ticket == newest) {
                    center.applyCount(countTicket, page.unreadConversations)
                    items = if (after == null) page.items
                        else (items + page.items).distinctBy { it.id }
                    cursor = page.nextCursor
                    hasMore = page.nextCursor != null
                }
            } catch (e: ApiException) {
                if (ticket == newest) {
                    errorOnMore = after != null
                    if (e.status == 401) onUnauthorized() else errorCode = e.code
                }
            } finally {
                // Only the newest load clears these flags, so an older request that finishes late
                // cannot hide the spinner of a newer one that is still running.
                if (ticket == newest) {
                    loading = false
                    refreshing = false
                }
            }
        }
    }
}
