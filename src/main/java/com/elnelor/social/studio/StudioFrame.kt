package com.elnelor.social.studio

import androidx.compose.runtime.Immutable

/**
 * Position and size of the crop box for layout.
 */
@Immutable
internal data class StudioFrame(val x: Float, val y: Float, val w: Float, val h: Float)

/**
 * Fits an image of imageW x imageH inside the canvas less the padding on every side, centred.
 */
internal fun studioFrame(canvasW: Int, canvasH: Int, imageW: Int, imageH: Int, padding: Float): StudioFrame {
    val fit = minOf((canvasW - 2 * padding) / imageW, (canvasH - 2 * padding) / imageH).coerceAtLeast(0f)
    val w = imageW * fit
    val h = imageH * fit
    return StudioFrame((canvasW - w) / 2, (canvasH - h) / 2, w, h)
}
