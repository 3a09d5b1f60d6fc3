package com.elnelor.social.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.elnelor.social.R
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.Media
import com.elnelor.social.data.MediaState
import com.elnelor.social.i18n.localizedString
import kotlinx.coroutines.delay

// How often a `processing` video's state is re-read until it settles into `ready`/`failed`.
// The poll stays silent on errors and ends once the component leaves the composition.
private const val STATE_POLL_MS = 4_000L

/**
 * The video playback manager exposed to the whole tree. At most one video of the screen plays at
 * a time (tracked by its `activeId`).
 */
val LocalVideos: ProvidableCompositionLocal<VideoPlayback?> = compositionLocalOf { null }

/**
 * The video of a post. In `processing` a waiting notice is shown while the state is polled;
 * `failed` is reported with its error code; `ready` shows the thumbnail and plays the video only
 * once it is activated.
 */
@Composable
fun PostVideo(postId: String, video: Media) {
    when (video.state) {
        MediaState.PROCESSING -> {
            val playback = LocalVideos.current
            // While in this state, re-read it until it settles. It stops once the state changes
            // (this branch leaves the composition) and is skipped when no playback exists. A
            // transient error does not interrupt the poll.
            LaunchedEffect(postId, playback) {
                // The loop runs while the effect is active; it is cancelled at the delay when the
                // state leaves PROCESSING or postId or playback changes.
                while (playback != null) {
                    delay(STATE_POLL_MS)
                    try {
                        // Only ApiException is swallowed; any other exception thrown here ends the
                        // poll.
                        playback.refresh(postId)
                    } catch (_: ApiException) {
                        // The next round tries again; the notice remains silent.
                    }
                }
            }
            StateCard {
                Text(
                    localizedString(R.string.video_processing),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(localizedString(R.string.video_processing_hint), color = InkSoft)
            }
        }
        MediaState.FAILED ->
            StateCard {
                Text(
                    localizedString(R.string.video_failed),
                    color = Ember,
                    fontWeight = FontWeight.SemiBold,
                )
                // A failed video with no error code falls back to this generic code.
                ErrorText(video.errorCode ?: "processing_failed")
                Text(localizedString(R.string.video_failed_hint), color = InkSoft)
            }
        MediaState.READY -> ReadyVideo(video)
    }
}

/** Shared wrapper for the processing/failed states. */
@Composable
private fun StateCard(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(CloudDeep, RoundedCornerShape(12.dp))
            .padding(16.dp)
            // The state notice (processing/failed) is announced politely; the inner text is merged
            // into a single announcement.
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        content()
    }
}

/** Playable video — the thumbnail at rest; the player only on activation. */
@Composable
private fun ReadyVideo(media: Media) {
    val playback = LocalVideos.current
    // Intrinsic aspect ratio from the publication metadata. At rest the thumbnail shows the whole
    // uncropped image (ContentScale.Fit) inside this ratio.
    val ratio = (media.width.toFloat() / media.height.coerceAtLeast(1)).coerceIn(0.5f, 2.5f)
    val id = media.id
    // Playback failure of this video, shown below it.
    val failed = remember(id) { mutableStateOf(false) }
    // Derived on each composition, so activating another video turns this one back into the
    // thumbnail and disposes its player.
    val isActive = playback != null && playback.activeId == media.id
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(ratio)
                .clip(RoundedCornerShape(16.dp))
                .background(Navy),
            contentAlignment = Alignment.Center,
        ) {
            // The null check repeats the one in isActive so playback is smart-cast to non-null.
            if (isActive && playback != null) {
                ActivePlayer(media, playback) { failed.value = true }
            } else {
                val label = localizedString(
                    R.string.video_play_label,
                    media.alt.ifBlank { localizedString(R.string.video_no_description) },
                )
                // At rest nothing plays. Clicking activates the video.
                Box(
                    Modifier
                        .fillMaxSize()
                        .clickable {
                            // A new activation clears the error left by an earlier failed attempt.
                            failed.value = false
                            // With no playback provided the click does nothing.
                            playback?.activeId = media.id
                        }
                        .semantics(mergeDescendants = true) {
                            contentDescription = label
                            role = Role.Button
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The rest thumbnail: the whole image with no crop (Fit), announced as part of
                    // the button.
                    RemotePhoto(
                        id,
                        "small",
                        null,
                        ContentScale.Fit,
                        Modifier.fillMaxSize().clearAndSetSemantics { },
                    )
                    Box(
                        Modifier
                            .size(64.dp)
                            .background(Blue, CircleShape)
                            .clearAndSetSemantics { },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("▶", color = Color.White, fontSize = 24.sp)
                    }
                    media.durationMs?.let { ms ->
                        val total = (ms + 500) / 1000
                        val clock = "%d:%02d".format(total / 60, total % 60)
                        Text(
                            clock,
                            Modifier
                                .align(Alignment.BottomEnd)
                                .padding(8.dp)
                                .background(Color(0xD006142A), RoundedCornerShape(6.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = Color.White,
                        )
                    }
                }
            }
        }
        if (failed.value) {
            ErrorLine()
        }
    }
}

/** Notice shown when the active video could not be played. */
@Composable
private fun ErrorLine() {
    Text(
        localizedString(R.string.video_open_failed),
        Modifier.padding(top = 4.dp),
        color = Ember,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The active video of a post: a [PlayerView] wrapping the player of this post. It exists on
 * activation from the thumbnail and is disposed when it leaves the composition.
 */
@Suppress("ktlint:compose:content-emitter")
@Composable
private fun ActivePlayer(media: Media, playback: VideoPlayback, onFailed: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // One player per post and activation; it is created and disposed with this component.
    val player = remember(media.id) { playback.newPlayer(context, media.id) }
    // Sound is on by default.
    val muted = remember(media.id) { mutableStateOf(false) }
    val fullscreen = remember(media.id) { mutableStateOf(false) }
    DisposableEffect(player, lifecycle) {
        // Deactivates this video, but only while it is still the active one.
        val stop = {
            if (playback.activeId == media.id) {
                playback.activeId = null
            }
        }
        // Losing the foreground deactivates the video.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Going to the background deactivates the video, which removes ActivePlayer and so
                // disposes and releases the player.
                stop()
            }
        }
        // A playback error is reported to the post and deactivates the video.
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // The failure flag is set before deactivation so the error line shows once the
                // thumbnail returns.
                onFailed()
                stop()
            }
        }
        lifecycle.addObserver(observer)
        player.addListener(listener)
        // Order matters on dispose: observers are detached before stop() so no late ON_STOP or
        // error callback runs against a released player, and release comes last.
        onDispose {
            lifecycle.removeObserver(observer)
            player.removeListener(listener)
            stop()
            playback.released(player)
        }
    }
    // The player can toggle between expanded and fullscreen without losing the decoding session.
    // The fullscreen state lives in the expanded component, outside the Dialog; the fullscreen
    // surface and controls are a second view over the same ExoPlayer, so minimizing returns to the
    // exact same instance.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Only one surface is composed at a time; while fullscreen the expanded view is removed
        // and the Dialog one takes the player.
        if (!fullscreen.value) PlayerSurface(player, Modifier.fillMaxSize())
        PlayerActions(
            muted.value,
            onMute = {
                muted.value = !muted.value
                player.volume = if (muted.value) 0f else 1f
            },
            onFullscreen = { fullscreen.value = true },
            Modifier.align(Alignment.TopEnd),
        )
    }
    // The player stays owned by this component while fullscreen: the expanded surface is dropped
    // first so only one PlayerView holds the player, and closing the Dialog brings the expanded
    // surface back over the same instance.
    if (fullscreen.value) {
        Dialog(
            onDismissRequest = { fullscreen.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
                PlayerSurface(player, Modifier.fillMaxSize())
                Row(Modifier.align(Alignment.TopEnd), verticalAlignment = Alignment.Top) {
                    PlayerActions(
                        muted.value,
                        onMute = {
                            muted.value = !muted.value
                            player.volume = if (muted.value) 0f else 1f
                        },
                        onFullscreen = null,
                        Modifier,
                    )
                    OutlinedButton(
                        onClick = { fullscreen.value = false },
                        content = {
                            Text(
                                localizedString(R.string.common_close),
                                color = Color.White,
                            )
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun PlayerActions(
    muted: Boolean,
    onMute: () -> Unit,
    onFullscreen: (() -> Unit)?,
    modifier: Modifier,
) {
    Row(
        modifier
            .background(Color(0x9906142A), RoundedCornerShape(8.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = onMute) {
            Text(
                localizedString(
                    if (muted) R.string.video_unmute else R.string.video_mute,
                ),
                color = Color.White,
            )
        }
        // The fullscreen button is shown only when a handler is given.
        onFullscreen?.let {
            TextButton(
                onClick = it,
                content = {
                    Text(
                        localizedString(R.string.video_fullscreen),
                        color = Color.White,
                    )
                },
            )
        }
    }
}

/** The shared surface of expanded and fullscreen; it reconnects the active player without replacing it. */
@Composable
fun PlayerSurface(player: ExoPlayer, modifier: Modifier) {
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                useController = true
                // Keeps the screen awake while this view is attached.
                keepScreenOn = true
                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                // Attaching the existing player here lets a new view reuse its decoding session.
                this.player = player
            }
        },
        modifier = modifier,
        // Detaches the player from the view without releasing it.
        onRelease = { it.player = null },
    )
}
