package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Still-photo zoom and pan state.
 *
 *  [transform] applies a gesture's zoom and pan about the pinch focus and
 *  clamps the offsets symmetrically so the content keeps covering the
 *  container; at 1x that clamps the offsets to 0. The supported maximum is 5x. */
class PhotoZoom {
    var scale by mutableFloatStateOf(1f)
        private set
    var offsetX by mutableFloatStateOf(0f)
        private set
    var offsetY by mutableFloatStateOf(0f)
        private set

    val zoomed: Boolean get() = scale > 1f

    /** Zoom [change] (factor) plus pan [panX]/[panY] about the pinch focus,
     *  clamped to 1x..MAX_ZOOM. The focus point keeps its screen position. */
    fun transform(change: Float, panX: Float, panY: Float, focusX: Float, focusY: Float, width: Float, height: Float) {
        // The scale is clamped first, so the ratio is the change actually applied, which is 1 at
        // either limit.
        val next = (scale * change).coerceIn(1f, MAX_ZOOM)
        // Scaling the offset relative to the focus keeps the focused point fixed: at focus 100,
        // offset 0 and ratio 2 the offset becomes -100.
        val ratio = next / scale
        place(next,
            (offsetX - focusX) * ratio + focusX + panX,
            (offsetY - focusY) * ratio + focusY + panY,
            width, height)
    }

    /** Double tap: back to 1x when zoomed, else DOUBLE_TAP_ZOOM about the tapped point. */
    fun doubleTap(focusX: Float, focusY: Float, width: Float, height: Float) {
        // Toggles between 1x and 2.5x; a zoomed state resets fully, including the pan.
        if (zoomed) reset()
        else transform(DOUBLE_TAP_ZOOM, 0f, 0f, focusX, focusY, width, height)
    }

    fun reset() {
        scale = 1f
        offsetX = 0f
        offsetY = 0f
    }

    private fun place(next: Float, x: Float, y: Float, width: Float, height: Float) {
        // At scale s the content overhangs by width times (s minus 1) over 2 on each side, for
        // example width 400 at 2x allows plus or minus 200.
        val maxX = width * (next - 1f) / 2f
        val maxY = height * (next - 1f) / 2f
        scale = next
        offsetX = x.coerceIn(-maxX, maxX)
        offsetY = y.coerceIn(-maxY, maxY)
    }

    private companion object {
        const val MAX_ZOOM = 5f
        const val DOUBLE_TAP_ZOOM = 2.5f
    }
}
