/*
 * Pure helpers for a crop rectangle whose x, y, w and h are fractions of the image size.
 * studioInitial picks an aspect ratio by purpose and fits the largest centred crop. Pan, zoom and
 * resize then return new crops clamped inside the unit square.
 */
package com.elnelor.social.studio

import kotlin.math.max
import kotlin.math.min

// An odd number of quarter turns swaps width and height.
fun studioDimensions(w: Int, h: Int, q: Int) = if (((q % 2) + 2) % 2 == 1) h to w else w to h
/**
 * The ratio is "W:H", and an unparseable side counts as 1. For 400x300 and "1:1", fitW is 300,
 * giving the crop (0.125, 0, 0.75, 1).
 */
fun studioFitCrop(w: Int, h: Int, ratio: String): StudioCrop {
    if (ratio == "free") return StudioCrop()
    val parts = ratio.split(':')
    val target = (parts.getOrNull(0)?.toDoubleOrNull() ?: 1.0) / (parts.getOrNull(1)?.toDoubleOrNull() ?: 1.0)
    if (!target.isFinite() || target <= 0) return StudioCrop()
    val sourceW = w.toDouble()
    val sourceH = h.toDouble()
    // Largest centered crop with the target aspect ratio, in normalized coordinates.
    val fitW = min(sourceW, sourceH * target)
    val fitH = fitW / target
    return StudioCrop((sourceW - fitW) / 2 / sourceW, (sourceH - fitH) / 2 / sourceH, fitW / sourceW, fitH / sourceH)
}

fun studioInitial(purpose: StudioPurpose, w: Int, h: Int): StudioDoc {
    val ratio = when (purpose) {
        StudioPurpose.AVATAR -> "1:1"
        StudioPurpose.STORY -> "9:16"
        else -> "free"
    }
    return StudioDoc(ratio = ratio, crop = studioFitCrop(w, h, ratio))
}
fun studioPan(c: StudioCrop, dx: Double, dy: Double) = c.copy(x = (c.x + dx).coerceIn(0.0, 1 - c.w), y = (c.y + dy).coerceIn(0.0, 1 - c.h))
fun studioZoom(c: StudioCrop, zoom: Double): StudioCrop {
    val minScale = min(0.04, min(c.w, c.h))
    // Scale is 1/zoom, capped so neither side exceeds 1 and floored so the smaller side stays at
    // least 0.04, or its current size if smaller. The centre is kept.
    val scale = (1 / zoom).coerceIn(max(minScale / c.w, minScale / c.h), min(1 / c.w, 1 / c.h))
    val width = c.w * scale
    val height = c.h * scale
    return StudioCrop((c.x + (c.w - width) / 2).coerceIn(0.0, 1 - width), (c.y + (c.h - height) / 2).coerceIn(0.0, 1 - height), width, height)
}

fun studioResize(c: StudioCrop, dx: Double, dy: Double, ratio: String): StudioCrop {
    if (ratio == "free") return c.copy(w = (c.w + dx).coerceIn(min(0.04, c.w), 1 - c.x), h = (c.h + dy).coerceIn(min(0.04, c.h), 1 - c.y))
    // With a locked ratio, the larger relative change scales both sides from the top-left corner,
    // stopping at the right or bottom edge.
    val scale = max((c.w + dx) / c.w, (c.h + dy) / c.h)
        .coerceIn(min(1.0, max(0.04 / c.w, 0.04 / c.h)), min((1 - c.x) / c.w, (1 - c.y) / c.h))
    return c.copy(w = c.w * scale, h = c.h * scale)
}
