/*
 * Handles one touch sequence, from the first down until every pointer lifts, forwarding pan, zoom
 * and pinch focus to PhotoZoom.transform. Single-finger movement is ignored unless a second finger
 * has joined or zoom.zoomed is true. Pointers that moved in handled events are consumed.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

suspend fun AwaitPointerEventScope.trackZoomGestures(zoom: PhotoZoom) {
    awaitFirstDown(requireUnconsumed = false)
    var multiTouch = false
    do {
        val event = awaitPointerEvent()
        if (!multiTouch) {
            // This latches: once two pointers have been down together, later events stay handled
            // even after one finger lifts.
            multiTouch = event.changes.count { pointer -> pointer.pressed } >= 2
        }
        if (!multiTouch && !zoom.zoomed) {
            // continue still checks the while condition, so the loop ends when all pointers are
            // up.
            continue
        }

        val pinchCentroid = event.calculateCentroid()
        val panChange = event.calculatePan()
        val zoomChange = event.calculateZoom()

        // Focus is the centroid measured from the view's centre, e.g. x 300 in a 1000-wide view
        // gives -200; an unspecified centroid falls back to 0.
        val focusX = if (pinchCentroid == Offset.Unspecified) {
            0f
        } else {
            pinchCentroid.x - size.width / 2f
        }
        val focusY = if (pinchCentroid == Offset.Unspecified) {
            0f
        } else {
            pinchCentroid.y - size.height / 2f
        }

        zoom.transform(
            change = zoomChange,
            panX = panChange.x,
            panY = panChange.y,
            focusX = focusX,
            focusY = focusY,
            width = size.width.toFloat(),
            height = size.height.toFloat(),
        )

        event.changes.forEach { pointer ->
            if (pointer.positionChanged()) {
                pointer.consume()
            }
        }
    } while (event.changes.any { pointer -> pointer.pressed })
}
