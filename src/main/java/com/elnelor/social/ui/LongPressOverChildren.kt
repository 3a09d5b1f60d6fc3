package com.elnelor.social.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Fires [onLongPress] when the user holds the pointer down without moving
 * past touch slop for the viewConfiguration's long-press timeout,
 * WITHOUT consuming the initial down. That leaves nested gesture detectors
 * inside the attached composable free to receive the same pointer.
 */
internal suspend fun AwaitPointerEventScope.longPressOverChildren(
    onLongPress: () -> Unit
) {
    // Initial pass with requireUnconsumed false lets this see downs even when children consume
    // them.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val ended = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        longPressEndWatcher(down)
    }
    // Non-null means the press ended before the timeout; null means the timer won and it is a long
    // press.
    if (ended != null) return
    onLongPress()
    // Consume the rest of the pointer stream so child detectors don't
    // also react to a gesture that has already been handled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        for (c in event.changes) c.consume()
        // Returns only once every pointer is up, not just the first one.
        if (event.changes.none { it.pressed }) return
    }
}
