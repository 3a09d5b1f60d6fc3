package com.elnelor.social.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

/**
 * Undoes the player setup when the composition leaves it: detaches the
 * lifecycle observer and error listener, hands the player back and stops.
 */
internal class PlayerDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: ErrorListener,
    private val playback: VideoPlayback,
    private val stop: () -> Unit,
) : DisposableEffectResult {

    /**
     * The observer and listener come off first, so nothing reacts to the release and stop that
     * follow.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
        player.removeListener(listener)
        // The player goes back before the final stop.
        playback.released(player)
        stop()
    }
}
