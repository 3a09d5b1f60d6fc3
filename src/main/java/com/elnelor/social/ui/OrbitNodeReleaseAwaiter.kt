/*
 * Suspends until a press ends, by release or cancellation, and then calls the current release
 * callback.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

private suspend fun PressGestureScope.awaitOrbitRelease(
    latestRelease: State<() -> Unit>,
    offset: Offset
) {
    try {
        tryAwaitRelease()
    } finally {
        // The State is read only when the press ends, so a callback replaced during the press is
        // the one that runs.
        latestRelease.value()
    }
}
