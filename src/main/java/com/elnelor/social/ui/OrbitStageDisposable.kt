package com.elnelor.social.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the Orbit screen lifecycle observer when the effect is disposed. */
class OrbitStageDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Dispose runs when the effect leaves composition or its keys change, so the observer never
     * outlives the screen.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
