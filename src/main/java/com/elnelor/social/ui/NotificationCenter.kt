package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.AppNotification
import com.elnelor.social.data.UnreadCount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The in-app notifications of a signed-in session: the list, its pages and the unread badge. */
class NotificationCenter(private val api: ApiClient, private val onUnauthorized: () -> Unit) {
    var items by mutableStateOf<List<AppNotification>>(emptyList()); private set
    var unread by mutableLongStateOf(0L); private set
    var loading by mutableStateOf(false); private set
    var errorCode by mutableStateOf<String?>(null); private set
    var hasMore by mutableStateOf(false); private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var cursor: String? = null
    /** The newest load wins; older replies are dropped. */
    private var newest = 0
    /** Likewise for the badge: a count asked for before the one shown is dropped. */
    private var countAsked = 0
    private var countShown = 0

    fun refresh() = load(null)

    fun more() {
        if (loading) return
        load(cursor ?: return)
    }

    fun refreshCount() = request { count({ api.unreadNotifications() }, unreadOf = UnreadCount::unreadCount) }

    fun read(notification: AppNotification) = request {
        count({ api.readNotification(notification.id) }, marks = true) { it.unreadCount }
        items = items.map { if (it.id == notification.id) it.copy(read = true) else it }
    }

    /** Marks everything up to the newest notification shown as read. */
    fun readAll() = request {
        count({ api.readAllNotifications(items.firstOrNull()?.id) }, marks = true) { it.unreadCount }
        items = items.map { it.copy(read = true) }
    }

    fun close() = scope.cancel()

    private fun load(after: String?) {
        val ticket = ++newest
        loading = true
        errorCode = null
        scope.launch {
            try {
                val page = count({ api.notifications(after) }) { it.unreadCount }
                if (ticket != newest) return@launch
                items = if (after == null) page.items else (items + page.items).distinctBy { it.id }
                cursor = page.nextCursor
                hasMore = page.nextCursor != null
            } catch (e: ApiException) {
                if (ticket != newest) return@launch
                if (e.status == 401) onUnauthorized() else errorCode = e.code
            } finally {
                if (ticket == newest) loading = false
            }
        }
    }

    /**
     * Runs [fetch] and shows the unread count it brings, unless one asked for later is shown already. A read or
     * mark-all ([marks]) counts as asked when its reply comes, so it replaces a count that the server answered
     * before it, and a count reply still on its way then is dropped.
     */
    private suspend fun <T> count(fetch: suspend () -> T, marks: Boolean = false, unreadOf: (T) -> Long): T {
        var ticket = ++countAsked
        return fetch().also {
            if (marks) ticket = ++countAsked
            if (ticket > countShown) {
                countShown = ticket
                unread = unreadOf(it)
            }
        }
    }

    private fun request(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: ApiException) {
                if (e.status == 401) onUnauthorized() else errorCode = e.code
            }
        }
    }
}
