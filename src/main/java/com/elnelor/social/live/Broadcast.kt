package com.elnelor.social.live

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnelor.social.R
import com.elnelor.social.data.StreamMessage
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.AppIcons
import com.elnelor.social.ui.AppViewModel
import com.elnelor.social.ui.navy

/** The text of a broadcast phase past setup. */
private fun phaseText(phase: BroadcastPhase): Int? = when (phase) {
    BroadcastPhase.STARTING -> R.string.live_starting
    BroadcastPhase.GOING_ON_AIR -> R.string.live_going_on_air
    BroadcastPhase.LIVE -> R.string.live_badge
    BroadcastPhase.RECONNECTING -> R.string.live_reconnecting
    BroadcastPhase.AWAY -> R.string.live_away
    BroadcastPhase.SETUP, BroadcastPhase.ENDED -> null
}

private fun startError(code: String): Int = when (code) {
    "call_active" -> R.string.live_in_call
    "already_live" -> R.string.live_already
    "live_capacity_full" -> R.string.live_capacity_start
    else -> R.string.live_start_failed
}

private fun endText(reason: String?): Int = when (reason) {
    "broadcaster_lost" -> R.string.live_end_lost
    "session_ended" -> R.string.live_elsewhere
    else -> R.string.live_ended
}

/**
 * Tells [moved] when the app comes to the front (true) or goes to the background (false). Front means started, not
 * resumed, so a dialog over the app still counts as front.
 */
@Composable
internal fun AppMovedEffect(moved: (Boolean) -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) moved(true) else if (event == Lifecycle.Event.ON_STOP) moved(false)
        }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
}

/** Shows the engine's own view, taken out of any earlier holder. */
internal fun holding(context: Context, view: View): FrameLayout = FrameLayout(context).also { holder ->
    (view.parent as? ViewGroup)?.removeView(view)
    holder.addView(view)
}

/**
 * Going live: the camera preview and a title, then start; on air the phase, camera and microphone
 * controls, the chat, the gifts received, and end with a confirmation.
 */
@Composable
fun BroadcastScreen(app: AppViewModel, username: String, onBack: () -> Unit, onReport: (streamId: String, message: String) -> Unit) {
    val live = viewModel(key = "broadcast") {
        BroadcastViewModel(app.api, app.livePlatform, app.liveExclusive, { app.calls.busy }) { app.signedOut() }
    }
    var camera by remember { mutableStateOf(app.livePlatform.hasCamera()) }
    var micDenied by remember { mutableStateOf(false) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        camera = app.livePlatform.hasCamera()
        micDenied = !app.livePlatform.hasMicrophone()
        live.openPreview()
    }
    LaunchedEffect(Unit) { live.openPreview() }
    AppMovedEffect(live::appMoved)
    val onAir = live.phase == BroadcastPhase.GOING_ON_AIR || live.phase == BroadcastPhase.LIVE || live.phase == BroadcastPhase.RECONNECTING
    val screen = LocalView.current
    DisposableEffect(onAir) {
        val before = screen.keepScreenOn
        if (onAir) screen.keepScreenOn = true
        KeepScreenOnDisposable(screen, before)
    }
    var confirmEnd by remember { mutableStateOf(false) }
    var showGifts by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf<StreamMessage?>(null) }
    Column(Modifier.fillMaxSize().background(navy).verticalScroll(rememberScrollState()).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsLiveScreens.leaveIcon)
            Text(localizedString(phaseText(live.phase) ?: R.string.live_setup_title), color = Color.White, modifier = Modifier.weight(1f))
        }
        key(live.engineRevision) {
            live.localView?.let { view -> AndroidView(factory = { holding(it, view) }, modifier = Modifier.fillMaxWidth().height(120.dp)) }
        }
        if (live.phase == BroadcastPhase.ENDED) {
            Text(localizedString(endText(live.endReason)), color = Color.White, modifier = Modifier.padding(8.dp))
            TextButton(onClick = onBack, content = ComposableSingletonsLiveScreens.endedCloseLabel)
        } else {
            if (!camera) {
                Text(localizedString(R.string.live_permission_camera), color = Color.White)
                Button(onClick = { ask.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }, content = ComposableSingletonsLiveScreens.permissionAskLabel)
            }
            if (micDenied) {
                Text(localizedString(R.string.live_mic_denied), color = Color.White)
                val context = LocalContext.current
                TextButton(
                    onClick = { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))) },
                    content = ComposableSingletonsLiveScreens.openSettingsLabel,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = FlipCameraAction(live)) { Icon(AppIcons.Flip, localizedString(R.string.live_flip), tint = Color.White) }
                IconButton(onClick = ToggleMicrophoneAction(live)) {
                    Icon(if (live.microphoneOn) AppIcons.Mic else AppIcons.MicOff, localizedString(if (live.microphoneOn) R.string.live_mic_on else R.string.live_mic_off), tint = Color.White)
                }
                IconButton(onClick = live::toggleCamera) {
                    Icon(if (live.cameraOn) AppIcons.Video else AppIcons.VideoOff, localizedString(if (live.cameraOn) R.string.live_camera_on else R.string.live_camera_off), tint = Color.White)
                }
            }
        }
        live.errorCode?.let { Text(localizedString(startError(it)), color = Color.White) }
        if (live.phase == BroadcastPhase.SETUP) {
            Text(localizedString(R.string.live_preview_note), color = Color.White)
            live.existing?.let {
                Text(localizedString(R.string.live_existing), color = Color.White)
                TextButton(onClick = EndExistingAction(live), content = ComposableSingletonsLiveScreens.endExistingLabel)
            }
            OutlinedTextField(
                live.title, { live.title = it }, Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.White), label = ComposableSingletonsLiveScreens.titleFieldLabel,
            )
            Button(onClick = StartAction(live), enabled = live.title.isNotBlank()) { Text(localizedString(R.string.live_start)) }
        }
        if (onAir || live.phase == BroadcastPhase.AWAY) {
            TextButton(onClick = { confirmEnd = true }, content = ComposableSingletonsLiveScreens.endLabel)
            TextButton(onClick = { showGifts = !showGifts; if (showGifts) live.refreshGiftSummary() }) {
                Text(localizedString(R.string.gift_summary_chip), color = Color.White)
            }
        }
        if (showGifts && live.phase != BroadcastPhase.SETUP) live.giftSummary?.let { summary ->
            Text(localizedString(R.string.gift_summary_title) + " " + L10n.number(summary.totalCoins), color = Color.White)
            if (summary.byGift.isEmpty()) Text(localizedString(R.string.gift_summary_empty), color = Color.White)
            summary.byGift.forEach { Text("${it.giftName} × ${L10n.number(it.quantity)} · ${L10n.number(it.coins)}", color = Color.White) }
        }
        GiftFeedLines(live.chat.gifts)
        live.chat.items.takeLast(20).forEach { ChatLine(it, menuEnabled = true) { menu = it } }
        menu?.let { ChatMenu(live.chat, it, it.author.username == username, true, { m -> live.stream?.let { s -> onReport(s.id, m.id) } }) { menu = null } }
    }
    if (confirmEnd) AlertDialog(
        onDismissRequest = { confirmEnd = false },
        title = ComposableSingletonsLiveScreens.endConfirmTitle,
        text = ComposableSingletonsLiveScreens.endConfirmText,
        confirmButton = { TextButton(onClick = { confirmEnd = false; live.end() }, content = ComposableSingletonsLiveScreens.endConfirmLabel) },
        dismissButton = { TextButton(onClick = { confirmEnd = false }, content = ComposableSingletonsLiveScreens.keepLabel) },
    )
}
