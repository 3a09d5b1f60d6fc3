package com.elnelor.social.ui

import android.view.accessibility.AccessibilityManager

import androidx.compose.runtime.DisposableEffectResult

/** Removes the touch exploration listener when the effect is disposed. */
class OrbitTouchExplorationDisposable(
    private val manager: AccessibilityManager?,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    /**
     * A null manager means no listener was ever added, so there is nothing to remove.
     */
    override fun dispose() {
        manager?.removeTouchExplorationStateChangeListener(listener)
    }
}
