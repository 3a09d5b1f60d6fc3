/*
 * Cleans up a story video player when its effect is disposed: it detaches the listener, then hands
 * the player to playback if there is one, else releases it.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class StoryVideoDispose(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val playback: VideoPlayback?
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        if (playback != null) {
            playback.released(player)
        } else {
            player.release()
        }
    }
}
