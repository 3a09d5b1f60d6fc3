package com.elnelor.social.live

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnelor.social.R
import com.elnelor.social.data.StreamMessage
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.AppIcons
import com.elnelor.social.ui.AppViewModel
import com.elnelor.social.ui.ember
import com.elnelor.social.ui.navy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The text of a watch phase that hides the stream, null while it plays. */
private fun phaseText(phase: WatchPhase): Int? = when (phase) {
    WatchPhase.CONNECTING -> R.string.live_connecting_stream
    WatchPhase.RECONNECTING -> R.string.live_reconnecting
    WatchPhase.BROADCASTER_AWAY -> R.string.live_broadcaster_away
    WatchPhase.PAUSED -> R.string.live_on_hold
    WatchPhase.FULL -> R.string.live_full
    WatchPhase.FAILED -> R.string.live_connect_failed
    WatchPhase.KICKED -> R.string.live_end_kicked
    WatchPhase.ENDED, WatchPhase.LEFT_FOR_CALL -> R.string.live_ended
    WatchPhase.GONE -> R.string.live_end_unavailable
    WatchPhase.WATCHING -> null
}

/** A gift's icon and its name in the app's language, by its code. */
private fun giftLook(code: String): Pair<ImageVector, Int> = when (code) {
    "heart" -> AppIcons.HeartFilled to R.string.gift_name_heart
    "star" -> AppIcons.GiftStar to R.string.gift_name_star
    "crown" -> AppIcons.GiftCrown to R.string.gift_name_crown
    "clap" -> AppIcons.GiftClap to R.string.gift_name_clap
    "flower" -> AppIcons.GiftFlower to R.string.gift_name_flower
    "rocket" -> AppIcons.GiftRocket to R.string.gift_name_rocket
    else -> AppIcons.Gift to R.string.gift_name_other
}

/** Watching one stream: its picture (paused in the background), state, sound, report, the chat with its composer and its lines' menu, the gift feed and the gift sheet. */
@Composable
fun WatchScreen(app: AppViewModel, username: String, streamId: String, onBack: () -> Unit, onReport: (message: String?) -> Unit) {
    val watch = viewModel(key = "watch/$streamId") {
        WatchViewModel(app.api, app.livePlatform, app.liveExclusive, streamId, { app.calls.busy }) { app.signedOut() }
    }
    val chat = watch.chat
    var draft by rememberSaveable { mutableStateOf("") }
    val menu = remember { mutableStateOf<StreamMessage?>(null) }
    AppMovedEffect(watch::appMoved)
    Column(Modifier.fillMaxSize().background(navy)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsLiveScreens.leaveIcon)
            Text(watch.stream?.title.orEmpty(), color = Color.White, modifier = Modifier.weight(1f))
            TextButton(onClick = watch::toggleSound) {
                Text(localizedString(if (watch.soundOn) R.string.live_sound_on else R.string.live_sound_off), color = Color.White)
            }
            TextButton(onClick = { onReport(null) }, content = ComposableSingletonsLiveScreens.reportLabel)
        }
        key(watch.engineRevision) {
            watch.remoteView?.let { view -> AndroidView(factory = { holding(it, view) }, modifier = Modifier.fillMaxWidth().height(120.dp)) }
        }
        val badge = if (!watch.peerCameraOn) R.string.live_peer_camera_off else if (!watch.hasVideo && watch.phase == WatchPhase.WATCHING) R.string.live_waiting_badge else null
        badge?.let { Text(localizedString(it), color = Color.White, modifier = Modifier.padding(horizontal = 12.dp)) }
        phaseText(watch.phase)?.let { Text(localizedString(it), color = Color.White, modifier = Modifier.padding(12.dp)) }
        if (watch.phase == WatchPhase.FAILED) TextButton(onClick = watch::connect, content = ComposableSingletonsLiveScreens.retryWatchLabel)
        val moderator = watch.stream?.isMine == true
        // Newest line first, at the bottom: the list follows new lines while at them, else offers to jump back.
        val lines = chat.items.asReversed()
        val content = ChatItemContent(lines, moderator, { m: StreamMessage -> onReport(m.id) }, menu)
        val list = rememberLazyListState()
        val following = remember { mutableStateOf(true) }
        val news = remember { mutableStateOf(false) }
        LaunchedEffect(list) {
            snapshotFlow { Triple(chat.items.size, list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset) }
                .collect(FollowCollector(Ref.IntRef(), following, news))
        }
        LaunchedEffect(lines.firstOrNull()?.id) { if (following.value) list.scrollToTop() else news.value = true }
        val key = ChatItemKey({ (it as StreamMessage).id }, lines)
        LazyColumn(Modifier.weight(1f), list, reverseLayout = true) {
            items(lines.size, key = { key(it) }, contentType = ChatContentType(ChatNullKey, lines)) { i -> content(this, i) }
        }
        val scope = rememberCoroutineScope()
        if (news.value) TextButton(onClick = { scope.launch { list.scrollToTop() } }, content = ComposableSingletonsLiveScreens.chatNewLabel)
        menu.value?.let { ChatMenu(chat, it, it.author.username == username, moderator, { m -> onReport(m.id) }) { menu.value = null } }
        GiftFeedLines(chat.gifts)
        if (chat.muted) Text(localizedString(R.string.live_chat_muted), color = Color.White, modifier = Modifier.padding(horizontal = 12.dp))
        if (watch.gifts.open) GiftSheet(watch.gifts)
        chat.failed?.let { Text(localizedString(R.string.live_chat_failed), color = Color.White, modifier = Modifier.padding(horizontal = 12.dp)) }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                draft, { draft = it }, Modifier.weight(1f), enabled = !chat.muted,
                placeholder = ComposableSingletonsLiveScreens.chatWritePlaceholder,
            )
            TextButton(onClick = { chat.send(draft) { draft = "" } }, enabled = !chat.sending, content = ComposableSingletonsLiveScreens.chatSendLabel)
            TextButton(onClick = { if (watch.gifts.open) watch.gifts.hide() else watch.gifts.show() }) { Text(localizedString(R.string.gift_open), color = Color.White) }
        }
    }
}

/** The menu of a chat line: remove (own lines, or as moderator), mute and kick (moderator), report (others' lines). */
@Composable
internal fun ChatMenu(chat: LiveChat, message: StreamMessage, mine: Boolean, moderator: Boolean, onReport: ((StreamMessage) -> Unit)?, onClose: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp)) {
        Text(message.author.displayName + ": " + message.body, color = navy)
        if (mine || moderator) TextButton(onClick = { onClose(); chat.remove(message) }, content = ComposableSingletonsLiveScreens.chatRemoveLabel)
        if (moderator && !mine) {
            TextButton(onClick = { onClose(); chat.moderate(message, "mute") }, content = ComposableSingletonsLiveScreens.chatMuteLabel)
            TextButton(onClick = { onClose(); chat.moderate(message, "kick") }, content = ComposableSingletonsLiveScreens.chatKickLabel)
        }
        if (!mine && onReport != null) TextButton(onClick = { onClose(); onReport(message) }, content = ComposableSingletonsLiveScreens.chatReportLabel)
        TextButton(onClick = onClose, content = ComposableSingletonsLiveScreens.chatCloseLabel)
    }
}

/** The gift feed: the newest lines, and the gift whose animation plays now until it has played out. */
@Composable
internal fun GiftFeedLines(feed: GiftFeed) {
    feed.lines.forEach { line ->
        val who = if (line.fromMe) localizedString(R.string.gift_line_mine) else line.senderName + " " + localizedString(R.string.gift_line)
        Text("$who: ${line.giftName} × ${line.quantity}", color = Color.White, modifier = Modifier.padding(horizontal = 12.dp))
    }
    feed.playing?.let { shown ->
        Text("${shown.giftName} × ${shown.quantity}", color = ember, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(horizontal = 12.dp))
        LaunchedEffect(shown.key) { delay(2500L); feed.finished(shown.key) }
    }
}

/** The gift sheet: balance, the catalog to choose from, send (confirmed above the sender's threshold) and its outcome. */
@Composable
private fun GiftSheet(gifts: GiftSender) {
    var confirming by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(Color.White).padding(8.dp)) {
        Text(localizedString(R.string.gift_balance) + " " + (gifts.balance?.let { L10n.number(it) } ?: "…"), color = navy)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            gifts.catalog.forEach { item ->
                TextButton(onClick = { gifts.choose(item) }) {
                    val (icon, name) = giftLook(item.code)
                    val color = if (gifts.selected?.code == item.code) ember else navy
                    Icon(icon, null, tint = color)
                    Text("${localizedString(name)} ${L10n.number(item.price)}", color = color)
                }
            }
        }
        when (gifts.state) {
            GiftSendState.SENDING -> Text(localizedString(R.string.gift_sending), color = navy)
            GiftSendState.SENT -> Text(localizedString(R.string.gift_sent), color = navy)
            GiftSendState.FAILED -> Text(
                localizedString(
                    when (gifts.errorCode) {
                        "insufficient_coins" -> R.string.gift_error_coins
                        "gift_price_changed" -> R.string.gift_error_price
                        "stream_ended" -> R.string.gift_error_not_live
                        "network" -> R.string.gift_error_network
                        "rate_limited" -> R.string.gift_error_rate
                        "forbidden" -> R.string.gift_error_access
                        else -> R.string.gift_error_refused
                    },
                ),
                color = ember,
            )
            else -> {}
        }
        if (gifts.selected != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(localizedString(R.string.gift_quantity_label), color = navy)
                TextButton(onClick = { gifts.chooseQuantity(gifts.quantity - 1) }, enabled = gifts.quantity > 1) { Text("−") }
                Text(L10n.number(gifts.quantity), color = navy)
                TextButton(onClick = { gifts.chooseQuantity(gifts.quantity + 1) }, enabled = gifts.quantity < gifts.maxQuantity) { Text("+") }
            }
            Text(localizedString(R.string.gift_total) + " " + L10n.number(gifts.total ?: 0), color = navy)
            if (!gifts.enoughCoins) Text(localizedString(R.string.gift_not_enough), color = ember)
            TextButton(onClick = { if (gifts.wantsConfirmation) confirming = true else gifts.send() }, enabled = gifts.canSend) {
                Text(localizedString(R.string.gift_confirm_send))
            }
        }
    }
    if (confirming) AlertDialog(
        onDismissRequest = { confirming = false },
        title = ComposableSingletonsGiftScreens.confirmTitle,
        text = { Text(localizedString(R.string.gift_total) + " " + L10n.number(gifts.total ?: 0) + ". " + localizedString(R.string.gift_confirm_text)) },
        confirmButton = { TextButton(onClick = { confirming = false; gifts.send() }, content = ComposableSingletonsGiftScreens.confirmSendLabel) },
        dismissButton = { TextButton(onClick = { confirming = false }) { Text(localizedString(R.string.cancel)) } },
    )
}
