/*
 * Builds a player listener that turns playback events into callbacks: buffering clears readiness,
 * ready sets it, and the ended state calls ended.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal fun storyVideoListener(
    ready: (Boolean) -> Unit,
    opened: () -> Unit,
    ended: () -> Unit,
    failure: MutableState<Boolean>
): Player.Listener = object : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_BUFFERING) {
            ready(false)
        }
        if (state == Player.STATE_READY) {
            ready(true)
        }
        if (state == Player.STATE_ENDED) {
            ended()
        }
    }

    // Clears readiness and raises the shared failure flag; nothing in this listener sets it back
    // to false.
    override fun onPlayerError(error: PlaybackException) {
        ready(false)
        failure.value = true
    }

    // The first rendered frame also reports ready, then calls opened.
    override fun onRenderedFirstFrame() {
        ready(true)
        opened()
    }
}
