/*
 * Teardown result for a Compose DisposableEffect around a chat video: on dispose it unregisters
 * the lifecycle observer, then the player listener, and only then passes the player to
 * playback.released, so neither callback fires after that handoff.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ChatVideoDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val playback: VideoPlayback,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        player.removeListener(listener)
        playback.released(player)
    }
}
