/*
 * Draws the calling interface on top of a shared CallCenter: call buttons in a conversation, a
 * full-screen overlay for any phase other than IDLE, answer and decline actions, in-call controls
 * and a relay-only settings switch. The composables read the center's phase, call, media views and
 * flags, and act through its methods such as place, accept, hangUp and the toggles. Placing or
 * answering a call goes through rememberCallStarter, which checks the microphone, and the camera
 * for video, through CallPlatform and asks for missing permissions before it acts. A refused
 * permission opens PermissionDialog, which can open the app's system settings.
 * CallLifecycleWatcher passes foreground changes on to the center.
 */
package com.elnelor.social.call

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.elnelor.social.R
import com.elnelor.social.data.PostAuthor
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.live.AppMovedEffect
import com.elnelor.social.live.LiveKind
import com.elnelor.social.ui.AppIcons
import com.elnelor.social.ui.Blue
import com.elnelor.social.ui.Cloud
import com.elnelor.social.ui.CloudDeep
import com.elnelor.social.ui.Ember
import com.elnelor.social.ui.ElnelorMark
import com.elnelor.social.ui.InkSoft
import com.elnelor.social.ui.Navy
import com.elnelor.social.ui.UniverseBackground
import com.elnelor.social.ui.UserAvatar
import kotlinx.coroutines.delay

/** Tells the call center when the app moves to or from the foreground; a new center gets its own observer. */
@Composable
fun CallLifecycleWatcher(calls: CallCenter) {
    key(calls) { AppMovedEffect { calls.appMoved(inFront = it) } }
}

/**
 * Builds the runtime permission list: the microphone always, the camera only for video, and
 * notifications only on API 33 (TIRAMISU) and above. For example, an audio call on API 31 gives
 * only RECORD_AUDIO, and a video call on API 34 gives all three.
 */
private fun callPermissions(video: Boolean): Array<String> {
    val wanted = mutableListOf(Manifest.permission.RECORD_AUDIO)
    if (video) wanted += Manifest.permission.CAMERA
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        wanted += Manifest.permission.POST_NOTIFICATIONS
    }
    return wanted.toTypedArray()
}

/** Explains a refused permission and offers to open the app's settings. */
@Composable
private fun PermissionDialog(text: Int, onClose: () -> Unit) {
    val context = LocalContext.current
    // The confirm button closes the dialog first and then opens this app's system details page,
    // using a "package" URI built from the context's package name.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    onClose()
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null))
                    )
                }
            ) { permissionSettingsText() }
        },
        dismissButton = {
            TextButton(onClick = onClose) { permissionCloseText() }
        },
        title = { permissionTitleText() },
        text = { Text(localizedString(text)) },
    )
}

/** Returns a starter that runs `then` once the microphone is granted, first asking for the
 *  missing permissions (camera too for a video call, notifications where the platform has
 *  them). If the microphone is still denied afterwards, `onRefused` runs instead. */
@Composable
private fun rememberCallStarter(
    platform: CallPlatform,
    onRefused: () -> Unit,
    then: (isVideo: Boolean) -> Unit,
): (Boolean) -> Unit {
    // Holds the video flag of the latest start request, because the permission result callback
    // gets only the grant map and not the kind of call that was asked for.
    val pending = remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The result is judged by asking the platform again, not by reading the grant map, and
        // only the microphone decides. A video call whose camera was refused still goes on with
        // then(true).
        if (platform.hasMicrophone()) then(pending.value) else onRefused()
    }
    // Keyed on platform, then and the launcher, so callers get the same function instance until
    // one of these changes.
    return remember(platform, then, permissionLauncher) {
        { isVideo ->
            pending.value = isVideo
            // This is the fast path: with the microphone granted, and for video the camera too,
            // the action runs at once. A video call with the microphone granted but no camera
            // falls through and asks for the full list.
            if (platform.hasMicrophone() && (!isVideo || platform.hasCamera())) {
                then(isVideo)
            } else {
                permissionLauncher.launch(callPermissions(isVideo))
            }
        }
    }
}

// --- Place a call from a conversation --------------------------------------

/** The audio and video call buttons for a conversation. */
@Composable
fun CallButtons(conversationId: String, peer: PostAuthor) {
    // Nothing is drawn when no CallCenter is provided through LocalCalls.
    val calls = LocalCalls.current ?: return
    // Set when the microphone is still missing after the request, and cleared when the dialog
    // closes.
    val refused = remember { mutableStateOf(false) }
    val starter = rememberCallStarter(
        platform = calls.platform,
        onRefused = { refused.value = true },
        then = { isVideo -> calls.place(conversationId, peer, isVideo) },
    )
    // Both buttons share the center's canPlace flag; disabled icons are tinted InkSoft instead of
    // Navy.
    val enabled = calls.canPlace
    val tint = if (enabled) Navy else InkSoft
    IconButton(onClick = { starter(false) }, enabled = enabled) {
        Icon(AppIcons.Phone, contentDescription = localizedString(R.string.call_audio), tint = tint)
    }
    IconButton(onClick = { starter(true) }, enabled = enabled) {
        Icon(AppIcons.Video, contentDescription = localizedString(R.string.call_video), tint = tint)
    }

    if (refused.value) {
        PermissionDialog(R.string.call_permission_mic) { refused.value = false }
    }
}

// --- The call surface -------------------------------------------------------

/**
 * The full-screen call surface: background, the peer, the call state and the controls.
 * Shown whenever the call is not IDLE; back sends the app to the background instead of
 * leaving the call.
 */
@Composable
fun CallOverlay(calls: CallCenter) {
    // Returning early while IDLE removes the effects below from composition, so the keep-screen-on
    // restore and the back handler apply only while a call is shown.
    val phase = calls.phase
    if (phase == CallPhase.IDLE) return

    // Keep the screen on for as long as the call is shown.
    val view = LocalView.current
    DisposableEffect(view) {
        // The earlier value is restored, not simply false, so a view that already kept the screen
        // on keeps doing so after the call.
        val previous = view.keepScreenOn
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = previous }
    }

    val activity = LocalActivity.current
    // Back is taken over and moves the whole task to the background. If there is no activity, the
    // press is consumed and nothing happens.
    BackHandler { activity?.moveTaskToBack(true) }

    val call = calls.call
    // Until the center has a call object, as while placing, the peer and the video flag come from
    // placingPeer and placingVideo.
    val peer = call?.peer ?: calls.placingPeer

    val isVideo = call?.isVideo ?: calls.placingVideo
    // Video fills the screen only once the call is connecting or connected; before that the
    // call looks like an audio call.
    val video = isVideo && (phase == CallPhase.CONNECTING || phase == CallPhase.ACTIVE ||
        phase == CallPhase.RECONNECTING)
    // With no known peer, the name is empty and the avatar gets an empty name.
    val peerName = peer?.displayName ?: ""

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (video) Navy else Cloud)
            .clickable(enabled = false) {},
    ) {
        if (video) {
            // The video layers replace the decorative background and mark; the Navy backdrop shows
            // wherever no remote picture is drawn.
            VideoLayers(calls)
        } else {
            UniverseBackground(Modifier.fillMaxSize())
            ElnelorMark(Modifier.align(Alignment.TopStart).safeDrawingPadding().padding(16.dp).size(36.dp))
        }

        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Less top space on video, because no avatar is drawn there.
            Spacer(Modifier.height(if (video) 8.dp else 72.dp))
            // A video call shows the peer's picture instead of the avatar.
            if (!video) {
                UserAvatar(peer?.avatarId, peerName, 112.dp)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                peerName,
                color = if (video) Color.White else Navy,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                // Marked as a heading for screen readers.
                modifier = Modifier.semantics { heading() },
            )
            StatusLine(calls, video)

            // The weighted spacer takes the free height, pushing the warning and the actions to
            // the bottom.
            Spacer(Modifier.weight(1f))

            // Warn that answering ends the user's broadcast or leaves the stream they watch.
            if (phase == CallPhase.INCOMING && calls.live?.active != null) {
                // A BROADCAST live kind warns that the broadcast will end; any other active kind
                // warns about leaving the stream.
                Text(
                    localizedString(
                        if (calls.live?.active == LiveKind.BROADCAST) R.string.call_will_end_broadcast
                        else R.string.call_will_leave_stream
                    ),
                    color = Navy,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
            }

            when {
                phase == CallPhase.INCOMING -> IncomingActions(calls)
                // An ended call shows no buttons; the end reason appears in the status line.
                phase == CallPhase.ENDED -> Unit
                else -> CallControls(calls, isVideo, video)
            }
        }
    }

    // This refusal is reported by the center and cleared through it, unlike the local camera
    // refusal kept in CallControls.
    if (calls.cameraRefused) {
        PermissionDialog(R.string.call_permission_camera) { calls.dismissCameraRefused() }
    }
}

/**
 * Chooses one status text per phase. ACTIVE shows the elapsed timer instead, then optional lines
 * for hold and, while active, the media path.
 */
@Composable
private fun StatusLine(calls: CallCenter, video: Boolean) {
    val color = if (video) Color.White else InkSoft
    val phase = calls.phase
    val status = when (phase) {
        CallPhase.PLACING, CallPhase.INVITING -> localizedString(R.string.call_inviting)
        CallPhase.RINGING -> localizedString(R.string.call_ringing)
        CallPhase.INCOMING -> localizedString(
            if (calls.call?.isVideo == true) R.string.call_incoming_video else R.string.call_incoming_audio
        )
        CallPhase.CONNECTING -> localizedString(R.string.call_connecting)
        CallPhase.RECONNECTING -> localizedString(R.string.call_reconnecting)
        CallPhase.ENDED -> localizedString(endText(calls.endReason))
        // ACTIVE maps to empty because the timer is drawn instead; CallOverlay returns before this
        // is composed while IDLE.
        CallPhase.ACTIVE -> ""
        CallPhase.IDLE -> ""
    }
    if (phase == CallPhase.ACTIVE) {
        // If connectedAt is still null while ACTIVE, no time line is drawn.
        calls.connectedAt?.let { Duration(it, color) }
    } else {
        Text(
            status,
            color = color,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(top = 6.dp)
                // Status changes are announced to screen readers.
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
    if (calls.onHold) {
        Text(localizedString(R.string.call_on_hold), color = color, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    val path = calls.path
    // RELAY shows the relay text and any other path shows direct; nothing is shown outside ACTIVE.
    if (path != null && phase == CallPhase.ACTIVE) {
        Text(
            localizedString(if (path == CallPath.RELAY) R.string.call_path_relay else R.string.call_path_direct),
            color = color,
            fontSize = 13.sp,
        )
    }
}

/** Elapsed call time, updated every second. */
@Composable
private fun Duration(connectedAt: Long, color: Color) {
    // The clock reading is state, so each tick recomposes the text. The loop restarts when
    // connectedAt changes and is cancelled when the timer leaves composition.
    val elapsed = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(connectedAt) {
        while (true) {
            elapsed.longValue = SystemClock.elapsedRealtime()
            delay(1000)
        }
    }
    // A negative difference is clamped to zero. For example, connectedAt 10_000 and a clock of
    // 3_735_500 give 3725 seconds, shown as "1:02:05"; 75 seconds would show "01:15".
    val seconds = ((elapsed.longValue - connectedAt).coerceAtLeast(0)) / 1000L
    val text = if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
    else String.format("%02d:%02d", seconds / 60, seconds % 60)
    Text(text, color = color, fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp))
}

/**
 * Maps end-reason codes to messages, with several codes sharing one text; null or an unknown code
 * gives call_end_failed. For example, "callee_unavailable" gives call_end_unavailable.
 */
private fun endText(reason: String?): Int = when (reason) {
    "already_in_call" -> R.string.call_end_already
    "live_connection_required" -> R.string.call_end_no_live
    "no_answer" -> R.string.call_end_no_answer
    "hangup", "call_ended", "max_duration" -> R.string.call_ended
    "cancelled" -> R.string.call_end_cancelled
    "declined" -> R.string.call_end_declined
    "callee_busy" -> R.string.call_end_busy
    "unavailable", "callee_unavailable" -> R.string.call_end_unavailable
    "blocked", "account_deleted", "not_found" -> R.string.call_end_blocked
    "answered_elsewhere", "call_answered_elsewhere" -> R.string.call_end_elsewhere
    "media_error" -> R.string.call_end_media_error
    "connect_failed" -> R.string.call_end_connect_failed
    "connection_lost", "session_ended" -> R.string.call_end_connection_lost
    "email_unverified" -> R.string.call_end_email_unverified
    else -> R.string.call_end_failed
}

/** Wraps a call video view in a new FrameLayout, detaching it from any previous parent first. */
private fun holding(context: Context, view: View): FrameLayout =
    FrameLayout(context).also { holder ->
        (view.parent as? ViewGroup)?.removeView(view)
        // addView throws if the view still has a parent. The same view objects come back each time
        // VideoLayers rebuilds its holders, so they are detached first.
        holder.addView(view)
    }

/**
 * Layers from back to front: the remote video full-screen, a notice when the peer's camera is off,
 * and the user's own preview in the top-end corner. The whole block is recreated when
 * mediaRevision changes.
 */
@Composable
private fun VideoLayers(calls: CallCenter) {
    // Rebuild the video views whenever the call's media changes.
    key(calls.mediaRevision) {
        // Without a remote view nothing is drawn here, so the Navy background shows through.
        calls.remoteView?.let { view ->
            AndroidView(factory = { ctx -> holding(ctx, view) }, modifier = Modifier.fillMaxSize())
        }
        if (!calls.peerCameraOn) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(localizedString(R.string.call_peer_camera_off), color = Color.White)
            }
        }
        // The user sees their own camera unless they turned it off.
        calls.localView.takeIf { calls.cameraOn }?.let { view ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(16.dp),
                contentAlignment = Alignment.TopEnd,
            ) {
                // The preview is fixed at 104 by 148 dp, clipped to rounded corners.
                AndroidView(
                    factory = { ctx -> holding(ctx, view) },
                    modifier = Modifier
                        .size(104.dp, 148.dp)
                        .clip(RoundedCornerShape(14.dp)),
                )
            }
        }
    }
}

// --- Controls ----------------------------------------------------------------

@Composable
private fun RoundAction(icon: ImageVector, label: String, background: Color, tint: Color, size: Dp = 60.dp, onClick: () -> Unit) {
    // A circular button, 60 dp by default; decline, accept and end use 72 dp.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .clickable(role = Role.Button, onClick = onClick)
            // Icon-only controls must be labelled for a screen reader.
            .semantics { contentDescription = label; role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own, since the label on the Box semantics is what a
        // screen reader reads.
        Icon(icon, contentDescription = null, tint = tint)
    }
}

@Composable
private fun IncomingActions(calls: CallCenter) {
    // Set when the microphone is still denied after answering triggers the request.
    val refused = remember { mutableStateOf(false) }
    // Answering asks for the call permissions first.
    val starter = rememberCallStarter(
        platform = calls.platform,
        onRefused = { refused.value = true },
        then = { calls.accept() },
    )
    // An answer requested outside this screen is carried out here.
    LaunchedEffect(calls.answerRequested) {
        // The center's flag is cleared before the answer starts. When the effect runs again for
        // the new false value, it does nothing, so one request answers once.
        if (calls.answerRequested) {
            calls.answerHandled()
            // The incoming call's video flag decides whether the camera is requested as well.
            starter(calls.call?.isVideo == true)
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        LabelledAction(localizedString(R.string.call_decline)) {
            // Decline and accept share the phone icon; Ember versus Blue and the label tell them
            // apart.
            RoundAction(AppIcons.Phone, localizedString(R.string.call_decline), Ember, Color.White, 72.dp) { calls.hangUp() }
        }
        LabelledAction(localizedString(R.string.call_accept)) {
            RoundAction(AppIcons.Phone, localizedString(R.string.call_accept), Blue, Color.White, 72.dp) {
                starter(calls.call?.isVideo == true)
            }
        }
    }

    if (refused.value) {
        PermissionDialog(R.string.call_permission_mic) { refused.value = false }
    }
}

@Composable
private fun LabelledAction(label: String, content: @Composable () -> Unit) {
    // Puts the text label 8 dp below the action it describes.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        content()
        Text(label, color = Navy, fontWeight = FontWeight.Medium)
    }
}

/**
 * The video flag says the call is a video call and controls which camera buttons exist. The
 * onVideo flag says video layers are on screen and picks the button surface colour.
 */
@Composable
private fun CallControls(calls: CallCenter, video: Boolean, onVideo: Boolean) {
    // Mute, speaker and camera controls appear only in CONNECTING, ACTIVE or RECONNECTING; before
    // that only the cancel button shows.
    val connected = calls.phase == CallPhase.CONNECTING || calls.phase == CallPhase.ACTIVE || calls.phase == CallPhase.RECONNECTING
    val surface = if (onVideo) Color.White else CloudDeep
    val cameraRefused = remember { mutableStateOf(false) }
    // A separate single-permission request for turning the camera on mid-call. A grant is reported
    // through cameraPermissionGranted, and a denial opens this screen's own dialog.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) calls.cameraPermissionGranted() else cameraRefused.value = true
    }

    if (cameraRefused.value) {
        PermissionDialog(R.string.call_permission_camera) { cameraRefused.value = false }
    }

    Column(
        modifier = Modifier.padding(bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        if (connected) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The normal microphone state is drawn on the neutral surface and muted is
                // highlighted in Blue. The speaker button is the other way round, with Blue
                // meaning on.
                RoundAction(
                    icon = if (calls.microphoneOn) AppIcons.Mic else AppIcons.MicOff,
                    label = localizedString(if (calls.microphoneOn) R.string.call_mute else R.string.call_unmute),
                    background = if (calls.microphoneOn) surface else Blue,
                    tint = if (calls.microphoneOn) Navy else Color.White,
                ) { calls.toggleMicrophone() }

                RoundAction(
                    icon = if (calls.speakerOn) AppIcons.Speaker else AppIcons.SpeakerOff,
                    label = localizedString(if (calls.speakerOn) R.string.call_speaker_off else R.string.call_speaker_on),
                    background = if (calls.speakerOn) Blue else surface,
                    tint = if (calls.speakerOn) Color.White else Navy,
                ) { calls.toggleSpeaker() }

                if (video) {
                    RoundAction(
                        icon = if (calls.cameraOn) AppIcons.Video else AppIcons.VideoOff,
                        label = localizedString(if (calls.cameraOn) R.string.call_camera_off else R.string.call_camera_on),
                        background = if (calls.cameraOn) surface else Blue,
                        tint = if (calls.cameraOn) Navy else Color.White,
                    ) {
                        // Without camera permission, pressing asks for it instead of toggling; the
                        // grant goes to cameraPermissionGranted, not toggleCamera.
                        if (!calls.platform.hasCamera()) {
                            cameraLauncher.launch(Manifest.permission.CAMERA)
                        } else {
                            calls.toggleCamera()
                        }
                    }
                    // Flipping cameras is offered only while the user's camera is on.
                    if (calls.cameraOn) {
                        RoundAction(
                            icon = AppIcons.Flip,
                            label = localizedString(R.string.call_flip),
                            background = surface,
                            tint = Navy,
                        ) { calls.switchCamera() }
                    }
                }
            }
        }

        // The red button is always shown; it reads as cancel before the call connects and as end
        // afterwards, and both call hangUp.
        RoundAction(
            AppIcons.Phone,
            label = localizedString(if (connected) R.string.call_end else R.string.call_cancel),
            background = Ember,
            tint = Color.White,
            size = 72.dp,
        ) { calls.hangUp() }
    }
}

/** Settings switch that forces calls through the relay. */
@Composable
fun RelayOnlySwitch() {
    val calls = LocalCalls.current ?: return
    // Seeded once from the platform setting; a later change made elsewhere is not picked up while
    // this switch stays composed. Flipping writes both the local state and the platform.
    val on = remember { mutableStateOf(calls.platform.relayOnly) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            localizedString(R.string.call_relay_only),
            color = Navy,
            modifier = Modifier.weight(1f),
        )
        Switch(
            checked = on.value,
            onCheckedChange = {
                on.value = it
                calls.platform.relayOnly = it
            },
        )
    }
}
