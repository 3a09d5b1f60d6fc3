package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * A [Player.Listener] that flips [failed] to true on any player error.
 */
internal class ChatVideoErrorListener(
    private val failed: MutableState<Boolean>,
) : Player.Listener {
    /**
     * Any playback error sets the flag; it is never reset here, so clearing it is left to the
     * owner of failed.
     */
    override fun onPlayerError(error: PlaybackException) {
        failed.value = true
    }
}
