package com.elnelor.social.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Watches the [down] pointer on the initial pass and returns true as soon as
 * the press ends: the pointer is gone, lifted, consumed elsewhere, or moved
 * past touch slop. Never returns while the press is still held.
 */
internal suspend fun AwaitPointerEventScope.longPressEndWatcher(
    down: PointerInputChange
): Boolean {
    while (true) {
        // Initial pass sees the event before descendants, so a press consumed by a child is still
        // noticed here.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: return true
        // Lifted or consumed by another handler: the press has ended.
        if (!change.pressed || change.isConsumed) return true
        val distance = (change.position - down.position).getDistance()
        // Strictly greater: movement exactly equal to touch slop still counts as held.
        if (distance > viewConfiguration.touchSlop) return true
    }
}
