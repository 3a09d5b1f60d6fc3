/*
 * On dispose, puts the view's keep-screen-on flag back to the value captured before.
 */
package com.elnelor.social.live

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(
    private val view: View,
    private val before: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = before
    }
}
