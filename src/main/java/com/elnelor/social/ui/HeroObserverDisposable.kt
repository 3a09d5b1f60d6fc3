/*
 * Compose effect cleanup that stops pending work and detaches a lifecycle observer when the effect
 * leaves composition.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

internal class HeroObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val pendingState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Null means no job is pending, so nothing is cancelled.
        pendingState.value?.cancel()
        lifecycle.removeObserver(observer)
    }
}
