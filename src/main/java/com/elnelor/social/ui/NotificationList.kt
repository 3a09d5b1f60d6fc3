package com.elnelor.social.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.elnelor.social.R
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.AppNotification
import com.elnelor.social.data.FollowRequestItem
import com.elnelor.social.data.LiveEvent
import com.elnelor.social.data.NotificationKind
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.push.NoticeTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The bell of the home header, with the unread count as its badge. */
@Composable
fun NotificationBell(app: AppViewModel, onClick: () -> Unit) {
    val unread = app.notifications.unread
    val label = localizedString(if (unread > 0) R.string.notifications_bell_unread else R.string.notifications_title)
    IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = label }) {
        BadgedBox(badge = { if (unread > 0) Badge { Text(unread.toString()) } }, content = notificationsBellIcon)
    }
}

/**
 * What runs for notifications while signed in: the unread count is refreshed when the app comes
 * to front, when the live socket (re)connects and when follow requests change; an opening from a
 * notification or a link goes to its screen.
 */
@Composable
internal fun NotificationWatchers(app: AppViewModel, nav: NavHostController) {
    val center = app.notifications
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(center, lifecycle) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_START) center.refreshCount() }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(center, app.messaging) {
        app.messaging.events.collect { if (it == LiveEvent.Ready || it == LiveEvent.FollowRequestsChanged) center.refreshCount() }
    }
    val open by app.pendingOpen.collectAsState()
    // Navigation must run on the main thread, also after the fetch below resumes.
    LaunchedEffect(open) {
        val target = open ?: return@LaunchedEffect
        withContext(Dispatchers.Main.immediate) { openTarget(app, nav, target) }
        app.noticeOpened()
    }
}

/** Where a notification points: its post (at its comment), else whom it is about. */
private fun AppNotification.route(): String? =
    postId?.let { post -> "post/$post" + (commentId?.let { "?comment=$it" } ?: "") } ?: actor?.let { "profile/${it.username}" }

/** Chat, mail, post and profile open their screens; an activity item opens what it points to; a call is taken over. */
private suspend fun openTarget(app: AppViewModel, nav: NavHostController, target: NoticeTarget) {
    when (target) {
        is NoticeTarget.Chat -> nav.navigate("chat/${target.conversationId}")
        is NoticeTarget.Activity -> {
            // The item is read and what it points to opens; an item that is gone opens the list.
            val item = try { app.api.notification(target.notificationId) } catch (_: ApiException) { null }
            if (item != null && !item.read) app.notifications.read(item)
            nav.navigate(item?.takeIf { it.available }?.route() ?: "notifications")
        }
        is NoticeTarget.Call -> app.calls.adopt(target.callId, target.answer)
        is NoticeTarget.Mail -> nav.openMailAt(target.uid, target.validity)
        is NoticeTarget.PublicPost -> nav.navigate("post/${target.postId}")
        is NoticeTarget.PublicProfile -> nav.navigate("profile/${target.username}")
    }
}

@StringRes
private fun notificationText(kind: NotificationKind): Int = when (kind) {
    NotificationKind.MENTION -> R.string.notification_mention
    NotificationKind.FOLLOW -> R.string.notification_follow
    NotificationKind.FOLLOW_REQUEST -> R.string.notification_follow_request
    NotificationKind.FOLLOW_ACCEPT -> R.string.notification_follow_accept
    NotificationKind.LIKE -> R.string.notification_like
    NotificationKind.COMMENT -> R.string.notification_comment
}

/**
 * The notifications behind the bell: the pending follow requests with approve and reject, then the
 * paged list. A row is read when opened and opens what it points to ([onOpen] takes its route).
 */
@Composable
internal fun NotificationsScreen(app: AppViewModel, onBack: () -> Unit, onOpenProfile: (String) -> Unit, onOpen: (String) -> Unit) {
    val center = app.notifications
    val api = app.api
    val reload = remember { mutableIntStateOf(0) }
    var requests by remember { mutableStateOf<List<FollowRequestItem>>(emptyList()) }
    var requestError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(center) { center.refresh() }
    LaunchedEffect(reload.intValue) {
        try {
            requests = api.followRequests(null).items
        } catch (e: ApiException) {
            if (e.status == 401) app.signedOut() else requestError = e.code
        }
    }
    // A request made or answered elsewhere shows here at once.
    LaunchedEffect(app.messaging) {
        app.messaging.events.collect {
            if (it == LiveEvent.FollowRequestsChanged) {
                reload.intValue += 1
                center.refresh()
            }
        }
    }
    val answer = { block: suspend () -> Unit ->
        requestError = null
        scope.launch {
            try { block() } catch (e: ApiException) { requestError = e.code }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsScreens.backIcon)
            Text(
                localizedString(R.string.notifications_title),
                style = MaterialTheme.typography.headlineSmall,
                color = navy,
                modifier = Modifier.semantics { heading() },
            )
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = ColumnGap,
        ) {
            item {
                TextButton(onClick = center::readAll, enabled = center.unread > 0, content = ComposableSingletonsScreens.markAllReadText)
            }
            if (requests.isNotEmpty() || requestError != null) {
                item { Text(localizedString(R.string.privacy_requests_title), fontWeight = FontWeight.SemiBold, color = navy) }
                item { ErrorText(requestError) }
                items(requests, key = { "request:" + it.username }) { user ->
                    FollowRequestRow(
                        user,
                        onOpen = { onOpenProfile(user.username) },
                        onApprove = { answer { approveFollowRequest(api, user, reload) } },
                        onReject = { answer { rejectFollowRequest(api, user, reload) } },
                    )
                }
            }
            items(center.items, key = { it.id }) { item ->
                NotificationRow(item) {
                    if (!item.read) center.read(item)
                    item.route()?.let(onOpen)
                }
            }
            item {
                val error = center.errorCode
                when {
                    error != null -> ErrorWithRetry(error, center::refresh)
                    center.loading -> LoadingIndicator()
                    center.hasMore -> OutlinedButton(onClick = center::more, content = notificationsMoreButtonContent)
                    center.items.isEmpty() -> Text(localizedString(R.string.notifications_empty), color = inkSoft)
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(item: AppNotification, onOpen: () -> Unit) {
    val name = item.actor?.displayName.orEmpty()
    Row(
        Modifier.fillMaxWidth().clickable(enabled = item.available, onClick = onOpen).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(item.actor?.avatarId, name, 40.dp)
        Column(Modifier.weight(1f)) {
            Text(
                localizedString(notificationText(item.kind), name),
                color = navy,
                fontWeight = if (item.read) FontWeight.Normal else FontWeight.SemiBold,
            )
            if (!item.read) Text(localizedString(R.string.notification_unread), color = ember, fontSize = 12.sp)
        }
    }
}

@Composable
private fun FollowRequestRow(user: FollowRequestItem, onOpen: () -> Unit, onApprove: () -> Unit, onReject: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = ColumnGap) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onOpen),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatar(null, user.displayName, 40.dp)
            Column {
                Text(user.displayName, color = navy, fontWeight = FontWeight.SemiBold)
                Text("@${user.username}", color = inkSoft, fontSize = 13.sp)
            }
        }
        Row(horizontalArrangement = ColumnGap) {
            OutlinedButton(onClick = onApprove, content = ComposableSingletonsAccountSettings.acceptLabel)
            TextButton(onClick = onReject, content = ComposableSingletonsAccountSettings.rejectLabel)
        }
    }
}
