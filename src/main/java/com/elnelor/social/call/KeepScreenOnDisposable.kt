package com.elnelor.social.call

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Restores the keep-screen-on flag the view had before the effect.
 */
private class KeepScreenOnDisposable(
    private val view: View,
    private val before: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = before
    }
}
