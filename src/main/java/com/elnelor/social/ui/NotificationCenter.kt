package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.AppNotification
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

    fun refresh() = load(null)

    fun more() {
        if (loading) return
        load(cursor ?: return)
    }

    fun refreshCount() = request { unread = api.unreadNotifications().unreadCount }

    fun read(notification: AppNotification) = request {
        unread = api.readNotification(notification.id).unreadCount
        items = items.map { if (it.id == notification.id) it.copy(read = true) else it }
    }

    /** Marks everything up to the newest notification shown as read. */
    fun readAll() = request {
        unread = api.readAllNotifications(items.firstOrNull()?.id).unreadCount
        items = items.map { it.copy(read = true) }
    }

    fun close() = scope.cancel()

    private fun load(after: String?) {
        val ticket = ++newest
        loading = true
        errorCode = null
        scope.launch {
            try {
                val page = api.notifications(after)
                if (ticket != newest) return@launch
                items = if (after == null) page.items else (items + page.items).distinctBy { it.id }
                unread = page.unreadCount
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
