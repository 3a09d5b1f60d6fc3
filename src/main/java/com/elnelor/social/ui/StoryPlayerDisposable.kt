/*
 * Cleanup for a DisposableEffect around story playback. On dispose it detaches the lifecycle
 * observer, then releases the ExoPlayer.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

class StoryPlayerDisposable(private val lifecycle: LifecycleOwner, private val listener: LifecycleEventObserver, private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() { lifecycle.lifecycle.removeObserver(listener); player.release() }
}
