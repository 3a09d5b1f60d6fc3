/*
 * Runs one pointer gesture on the studio canvas, from the first touch until every pointer has
 * lifted. The first down picks the mode. With the draw tool it finds or creates a drawing layer
 * and starts a stroke. With the crop tool it moves or resizes the crop. With any other tool it
 * selects the topmost non-drawing layer under the finger. Later events either extend the stroke or
 * turn drags, pinches and twists into history previews. hist.commit runs before any change and
 * again in finishDraw, which the finally block reaches however the loop ends.
 */
package com.elnelor.social.studio

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.i18n.L10n
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

internal suspend fun AwaitPointerEventScope.studioStrokeGesture(
    hist: StudioHistory,
    vm: StudioViewModel,
    nowCompare: State<Boolean>,
    nowPreview: State<Bitmap?>,
    nowTool: State<String>,
    nowColor: State<String>,
    nowBrush: State<Float>,
    nowEraser: State<Boolean>,
    activeStroke: MutableState<StudioStroke?>,
    errorAction: MutableState<String?>
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    // While compare is on, the down is left unconsumed and nothing is edited.
    if (nowCompare.value) return
    first.consume()
    // Without a preview bitmap there is no frame to map touches into, so the gesture stops after
    // consuming the down.
    val bitmap = nowPreview.value ?: return
    val frame = studioFrame(size.width, size.height, bitmap.width, bitmap.height, 24.dp.toPx())
    hist.commit()

    var last = first.position
    var allowed = true
    var stroke: StudioStroke? = null
    var strokeLayerId: String? = null
    // Touch positions are normalised to 0..1 of the frame through pointAt.
    var movePoint = pointAt(frame, last)
    // Touching near the crop's bottom-right corner resizes the crop instead of panning it.
    val handle = nowTool.value == "crop" && abs(last.x - frame.x - frame.w) < 28.dp.toPx() && abs(last.y - frame.y - frame.h) < 28.dp.toPx()
    val drawingLayer = if (nowTool.value == "draw") {
        val doc = hist.doc
        // Prefers the selected drawing layer, then the last (topmost) drawing layer.
        val targetLayer = doc.layers.firstOrNull { item -> item.id == vm.selected && item.kind == "drawing" }
            ?: doc.layers.lastOrNull { item -> item.kind == "drawing" }
        when {
            targetLayer != null ->
                targetLayer
            doc.layers.size >= StudioCatalog.maxLayers -> {
                errorAction.value = "dismiss"
                vm.error = L10n.text(R.string.ui_cizim_sinirina_ulasildi_bir_cizimi_s_bb9c6b)
                allowed = false
                null
            }
            else -> StudioLayer(kind = "drawing").also { layer -> hist.commit(doc.copy(layers = doc.layers + layer)) }
        }
    } else null
    if (nowTool.value == "draw") {
        val doc = hist.doc
        val layer = drawingLayer
        val documentStrokeCount = doc.layers.sumOf { item -> item.strokes.size }
        val documentPointCount = doc.layers.sumOf { item -> item.strokes.sumOf { draw -> draw.points.size } }
        when {
            // A stroke starts only when every per-layer and whole-document limit still has room.
            // The brush value is divided by 1000, so 12 becomes 0.012.
            layer != null && layer.strokes.size < StudioCatalog.maxStrokes && documentStrokeCount < StudioCatalog.maxDrawingStrokes && documentPointCount < StudioCatalog.maxDrawingPoints -> {
                strokeLayerId = layer.id
                vm.selected = layer.id
                stroke = StudioStroke(listOf(paintPointAt(frame, movePoint, layer)), nowColor.value, nowBrush.value / 1000.0, nowEraser.value)
                activeStroke.value = stroke
            }
            // The layer exists but a limit is full, so the error is shown and no stroke begins.
            allowed -> {
                errorAction.value = "dismiss"
                vm.error = L10n.text(R.string.ui_cizim_sinirina_ulasildi_bir_cizimi_s_bb9c6b)
            }
        }
    } else if (nowTool.value != "crop") {
        // Hit-tests from the topmost layer down and skips drawing layers. The half-width is
        // size*scale times max(1, 0.35 per character), with a floor of 0.07. For 10 characters,
        // size 0.05 and scale 1 this gives 3.5*0.05 = 0.175. The half-height is corrected by the
        // frame's aspect ratio, with a floor of 0.08. A miss clears the selection.
        val hit = hist.doc.layers.asReversed().firstOrNull { item ->
            if (item.kind == "drawing" || abs(item.x - movePoint.x) >= max(0.07, max(1.0, item.text.length * 0.35) * (item.size * item.scale))) return@firstOrNull false
            abs(item.y - movePoint.y) < max(0.08, item.size * item.scale * frame.w / frame.h)
        }
        vm.selected = hit?.id
    }

    var anchorDistance = 0f
    var anchorAngle = 0.0
    // Appends the finished stroke to its layer in a single commit, or commits the current document
    // when no stroke was drawn. Either way it clears the live stroke shown on screen.
    fun finishDraw() {
        val draw = stroke
        val layerId = strokeLayerId
        if (draw != null && layerId != null) {
            val doc = hist.doc
            hist.commit(doc.copy(layers = doc.layers.map { item -> if (item.id == layerId) item.copy(strokes = item.strokes + draw) else item }))
        } else {
            hist.commit()
        }
        activeStroke.value = null
    }

    try {
        while (true) {
            val event = awaitPointerEvent()
            val pointers = event.changes.filter { it.pressed }
            // The gesture ends once no pointer is pressed.
            if (pointers.isEmpty()) break
        val point = pointers.first().position
        val doc = hist.doc
        if (stroke != null) {
            // Once the document's points plus this stroke's points reach the cap, moves are
            // consumed but add nothing.
            val nextPointCount = doc.layers.sumOf { item -> item.strokes.sumOf { existing -> existing.points.size } } +
                stroke!!.points.size
            if (nextPointCount >= StudioCatalog.maxDrawingPoints) {
                event.changes.forEach { change -> change.consume() }
                continue
            }
            // drawingLayer is non-null here because stroke is only set when a layer was found.
            val mapped = paintPointAt(frame, pointAt(frame, point), drawingLayer!!)
            var nextPoints = stroke!!.points + mapped
            // Past maxPoints, the points at even indices are kept, roughly halving the stroke so
            // it can keep growing.
            if (nextPoints.size > StudioCatalog.maxPoints) nextPoints = nextPoints.filterIndexed { index, _ -> index % 2 == 0 }
            stroke = stroke!!.copy(points = nextPoints)
            activeStroke.value = stroke
            event.changes.forEach { change -> change.consume() }
            last = point
            continue
        }
        // Drag deltas are fractions of the frame size, matching the layer and crop coordinates.
        var deltaX = (point.x - last.x) / frame.w
        var deltaY = (point.y - last.y) / frame.h
        var scaleDelta = 1.0
        var rotationDelta = 0.0
        // With two fingers, the vector between the first two gives the scale ratio and the angle
        // change against the previous event. The first such event only sets the anchor.
        // Translation is zeroed while pinching.
        if (pointers.size >= 2) {
            val distanceDelta = pointers[1].position - pointers[0].position
            val distance = distanceDelta.getDistance()
            val angle = atan2(distanceDelta.y.toDouble(), distanceDelta.x.toDouble())
            if (anchorDistance > 0f) { scaleDelta = (distance / anchorDistance).toDouble(); rotationDelta = (angle - anchorAngle) * 180.0 / PI }
            anchorDistance = distance; anchorAngle = angle; deltaX = 0f; deltaY = 0f
        } else if (anchorDistance > 0f) {
            anchorDistance = 0f
            deltaX = 0f
            deltaY = 0f
        }
        if (nowTool.value == "crop") {
            hist.preview(
                doc.copy(
                    crop = if (handle) {
                        // Deltas are scaled by the crop size. The pan is negated so the image
                        // follows the finger.
                        studioResize(doc.crop, deltaX * doc.crop.w, deltaY * doc.crop.h, doc.ratio)
                    } else {
                        studioPan(
                            studioZoom(doc.crop, scaleDelta),
                            -deltaX * doc.crop.w,
                            -deltaY * doc.crop.h
                        )
                    }
                )
            )
        } else if (vm.selected != null) {
            hist.preview(
                doc.copy(
                    layers = doc.layers.map { item ->
                        if (item.id == vm.selected) {
                            // Rotation is wrapped into [-180, 180). For example, 170 + 30 gives
                            // (200 + 540) % 360 - 180 = -160.
                            item.copy(
                                x = (item.x + deltaX).coerceIn(0.0, 1.0),
                                y = (item.y + deltaY).coerceIn(0.0, 1.0),
                                scale = (item.scale * scaleDelta).coerceIn(0.25, 4.0),
                                rotation = (item.rotation + rotationDelta + 540.0) % 360.0 - 180.0
                            )
                        } else item
                    }
                )
            )
        }
        event.changes.forEach { change -> change.consume() }
            last = point
        }
    } finally {
        // Runs on normal release and also when the coroutine is cancelled, so the live stroke is
        // always cleared.
        finishDraw()
    }
}

/**
 * Clamping maps touches outside the frame onto its edge.
 */
private fun pointAt(frame: StudioFrame, point: Offset) =
    StudioPoint(((point.x - frame.x) / frame.w).toDouble().coerceIn(0.0, 1.0),
        ((point.y - frame.y) / frame.h).toDouble().coerceIn(0.0, 1.0))

/**
 * Undoes the layer's transform. It takes the offset from the layer centre in pixels, divides it by
 * the layer scale, rotates it by minus the layer rotation, then re-normalises it about 0.5. For a
 * layer at 0.5 with scale 2 and no rotation, x 0.7 maps to 0.5 + 0.2/2 = 0.6.
 */
private fun paintPointAt(frame: StudioFrame, point: StudioPoint, layer: StudioLayer): StudioPoint {
    val radians = -layer.rotation * PI / 180.0
    val localX = (point.x - layer.x) * frame.w / layer.scale
    val localY = (point.y - layer.y) * frame.h / layer.scale
    return StudioPoint(
        0.5 + (localX * cos(radians) - localY * sin(radians)) / frame.w,
        0.5 + (localX * sin(radians) + localY * cos(radians)) / frame.h
    )
}
