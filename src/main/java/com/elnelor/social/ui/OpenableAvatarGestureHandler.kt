/*
 * Feeds transform gestures into the caller-owned zoom and pan states, keeping zoom between 1 and 4
 * so pinches can never shrink below actual size.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class OpenableAvatarGestureHandler(
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { _, pannedBy, zoomBy, _ ->
            zoom.floatValue = (zoom.floatValue * zoomBy).coerceIn(1f, 4f)

            // At zoom exactly 1 the pan resets to zero; e.g. pinching from 1.5 by 0.5 gives 0.75,
            // which clamps to 1 and clears the pan.
            pan.value = if (zoom.floatValue == 1f) Offset.Zero else pan.value + pannedBy
        }
    }
}
