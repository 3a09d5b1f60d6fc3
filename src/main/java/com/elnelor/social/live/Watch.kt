package com.elnelor.social.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnelor.social.R
import com.elnelor.social.data.StreamMessage
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.AppViewModel
import com.elnelor.social.ui.ember
import com.elnelor.social.ui.navy

/** The text of a watch phase that hides the stream, null while it plays. */
private fun phaseText(phase: WatchPhase): Int? = when (phase) {
    WatchPhase.CONNECTING -> R.string.live_connecting_stream
    WatchPhase.RECONNECTING -> R.string.live_reconnecting
    WatchPhase.BROADCASTER_AWAY -> R.string.live_broadcaster_away
    WatchPhase.PAUSED -> R.string.live_on_hold
    WatchPhase.FULL -> R.string.live_full
    WatchPhase.FAILED -> R.string.live_connect_failed
    WatchPhase.KICKED -> R.string.live_end_kicked
    WatchPhase.ENDED, WatchPhase.GONE, WatchPhase.LEFT_FOR_CALL -> R.string.live_ended
    WatchPhase.WATCHING -> null
}

/** Watching one stream: its state, sound, the chat with its composer, and the own messages' menu. */
@Composable
fun WatchScreen(app: AppViewModel, username: String, streamId: String, onBack: () -> Unit) {
    val watch = viewModel(key = "watch/$streamId") {
        WatchViewModel(app.api, app.livePlatform, app.liveExclusive, streamId, { app.calls.busy }) { app.signedOut() }
    }
    val chat = watch.chat
    var draft by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(navy)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsLiveScreens.lambdaNeg958473607App)
            Text(watch.stream?.title.orEmpty(), color = Color.White, modifier = Modifier.weight(1f))
            TextButton(onClick = watch::toggleSound) {
                Text(localizedString(if (watch.soundOn) R.string.live_sound_on else R.string.live_sound_off), color = Color.White)
            }
        }
        phaseText(watch.phase)?.let { Text(localizedString(it), color = Color.White, modifier = Modifier.padding(12.dp)) }
        if (watch.phase == WatchPhase.FAILED) TextButton(onClick = watch::connect, content = ComposableSingletonsLiveScreens.lambdaNeg1800721563App)
        LazyColumn(Modifier.weight(1f)) {
            items(chat.items.size, key = { chat.items[it].id }) { i ->
                val message = chat.items[i]
                Box { MessageLine(message, mine = message.author.username == username, onRemove = { chat.remove(message) }) }
            }
        }
        chat.gifts.lines.forEach { line ->
            val who = if (line.fromMe) localizedString(R.string.gift_line_mine) else line.senderName + " " + localizedString(R.string.gift_line)
            Text("$who: ${line.giftName} × ${line.quantity}", color = Color.White, modifier = Modifier.padding(horizontal = 12.dp))
        }
        if (watch.gifts.open) GiftSheet(watch.gifts)
        chat.failed?.let { Text(localizedString(R.string.live_chat_failed), color = Color.White, modifier = Modifier.padding(horizontal = 12.dp)) }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                draft, { draft = it }, Modifier.weight(1f), enabled = !chat.muted,
                placeholder = ComposableSingletonsLiveScreens.lambda1094295729App,
            )
            TextButton(onClick = { chat.send(draft) { draft = "" } }, enabled = !chat.sending, content = ComposableSingletonsLiveScreens.lambdaNeg1094266597App)
            TextButton(onClick = { if (watch.gifts.open) watch.gifts.hide() else watch.gifts.show() }) { Text(localizedString(R.string.gift_open), color = Color.White) }
        }
    }
}

/** A chat line; the author's own line opens a menu to remove it. */
@Composable
private fun MessageLine(message: StreamMessage, mine: Boolean, onRemove: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    ChatLine(message, menuEnabled = mine) { open = true }
    DropdownMenu(open, onDismissRequest = { open = false }) {
        DropdownMenuItem(text = { Text(localizedString(R.string.live_chat_remove)) }, onClick = { open = false; onRemove() })
    }
}

/** The gift sheet: balance, the catalog to choose from, send (confirmed above the sender's threshold) and its outcome. */
@Composable
private fun GiftSheet(gifts: GiftSender) {
    var confirming by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(Color.White).padding(8.dp)) {
        Text(localizedString(R.string.gift_balance) + " " + (gifts.balance?.let { L10n.number(it) } ?: "…"), color = navy)
        Row {
            gifts.catalog.forEach { item ->
                TextButton(onClick = { gifts.choose(item) }) {
                    Text("${item.name} ${L10n.number(item.price)}", color = if (gifts.selected?.code == item.code) ember else navy)
                }
            }
        }
        when (gifts.state) {
            GiftSendState.SENT -> Text(localizedString(R.string.gift_sent), color = navy)
            GiftSendState.FAILED -> Text(
                localizedString(if (gifts.errorCode == "insufficient_coins") R.string.gift_error_coins else R.string.gift_error_refused), color = ember,
            )
            else -> {}
        }
        if (gifts.selected != null) {
            if (!gifts.enoughCoins) Text(localizedString(R.string.gift_not_enough), color = ember)
            TextButton(onClick = { if (gifts.wantsConfirmation) confirming = true else gifts.send() }, enabled = gifts.canSend) {
                Text(localizedString(R.string.gift_confirm_send))
            }
        }
    }
    if (confirming) AlertDialog(
        onDismissRequest = { confirming = false },
        title = { Text(localizedString(R.string.gift_confirm_title)) },
        text = { Text(localizedString(R.string.gift_confirm_text)) },
        confirmButton = { TextButton(onClick = { confirming = false; gifts.send() }) { Text(localizedString(R.string.gift_confirm_send)) } },
        dismissButton = { TextButton(onClick = { confirming = false }) { Text(localizedString(R.string.cancel)) } },
    )
}
