package com.elnelor.social.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Mic button gestures in one pointer pass:
 *  - quick tap (released within 250 ms) → [tap]
 *  - hold → [hold] right away; then swipe left past [cancelPx] → [cancel];
 *    swipe up past [lockPx] → [lock]; release with neither → [release].
 * The [early] timer only tells a tap from a hold.
 */
internal suspend fun AwaitPointerEventScope.micButtonGestures(
    cancelPx: Float,
    lockPx: Float,
    tap: State<() -> Unit>,
    hold: State<() -> Unit>,
    cancel: State<() -> Unit>,
    lock: State<() -> Unit>,
    release: State<() -> Unit>
) {
    val down = awaitFirstDown()
    // Set only when the finger actually lifts before the timeout; a cancelled pointer also ends
    // the wait early but fires nothing.
    var lifted = false
    val early = withTimeoutOrNull(250) {
        // Completes when the finger lifts before 250 ms; if the timeout
        // runs out first, the gesture is a hold.
        val up = waitForUpOrCancellation()
        if (up != null) lifted = true
    }
    // A non-null result means the wait finished inside 250 ms, so the gesture is over and hold
    // never fires.
    if (early != null) {
        if (lifted) tap.value()
        return
    }
    hold.value()
    var cancelled = false
    var locked = false
    var current = awaitPointerEvent()
    while (true) {
        // Losing the original pointer ends the loop; release still fires unless cancel or lock
        // already did.
        val change = current.changes.firstOrNull { it.id == down.id } ?: break
        // Cancel and lock are exclusive and fire at most once; after either, movement is ignored
        // until the finger lifts.
        if (!cancelled && !locked) {
            val dx = change.position.x - down.position.x
            val dy = change.position.y - down.position.y
            when {
                // Left is checked first, so a diagonal swipe past both thresholds cancels rather
                // than locks.
                dx < -cancelPx -> {
                    cancel.value()
                    cancelled = true
                }
                dy < -lockPx -> {
                    lock.value()
                    locked = true
                }
                else -> Unit
            }
        }
        change.consume()
        if (!change.pressed) break
        current = awaitPointerEvent()
    }
    if (!cancelled && !locked) release.value()
}
