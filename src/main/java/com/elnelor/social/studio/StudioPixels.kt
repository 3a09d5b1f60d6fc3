/*
 * Edits a packed ARGB pixel array in place for a StudioDoc. Each visible pixel is blended toward
 * the chosen catalog filter by the intensity, passed through a StudioTone built from the doc's
 * adjustments, darkened toward the edges by the vignette and packed back. A second pass then
 * sharpens from a copy of that result, so it must run after the tone pass. Both loops check
 * coroutine cancellation, which leaves the array partly edited if the job is cancelled.
 */
package com.elnelor.social.studio

import kotlin.coroutines.coroutineContext
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive

suspend fun studioPixels(pixels: IntArray, w: Int, h: Int, doc: StudioDoc) {
    // The "original" filter forces zero strength. Otherwise intensity 50 gives 0.5, and values
    // outside 0..100 are clamped on the next line.
    val intensity = if (doc.filter == "original") 0.0 else doc.intensity / 100.0
    val strength = intensity.coerceIn(0.0, 1.0)
    // With no filter and all adjustments zero, the array is returned untouched.
    if (strength == 0.0 && doc.adjust.values.all { it == 0.0 }) return
    // An unknown filter id yields an empty value map.
    val filterValues = StudioCatalog.filters.firstOrNull { it.id == doc.filter }?.values ?: emptyMap()
    val filter = StudioTone(filterValues)
    val tone = StudioTone(doc.adjust)
    val rgb = DoubleArray(3)
    val vignette = (doc.adjust["vignette"] ?: 0.0) / 100.0
    for (y in 0 until h) {
        if (y % 16 == 0) coroutineContext.ensureActive()
        for (x in 0 until w) {
            val index = y * w + x
            val pixel = pixels[index]
            val alpha = pixel ushr 24
            // Fully transparent pixels keep their value.
            if (alpha == 0) continue
            var red = ((pixel ushr 16) and 0xFF) / 255.0
            var green = ((pixel ushr 8) and 0xFF) / 255.0
            var blue = (pixel and 0xFF) / 255.0
            if (strength > 0.0) {
                // Blend the filtered colour with the original by the filter strength
                filter.apply(red, green, blue, rgb)
                red += (rgb[0] - red) * strength
                green += (rgb[1] - green) * strength
                blue += (rgb[2] - blue) * strength
            }
            tone.apply(red, green, blue, rgb)
            // Normalised distance from the centre, used to darken the edges
            val distance = if (vignette == 0.0) 0.0 else
                ((hypot((x + 0.5) / w - 0.5, (y + 0.5) / h - 0.5) - 0.18) / 0.52)
                    .coerceIn(0.0, 1.0)
            // At a corner the distance clamps to 1, so vignette 100 scales colour by 0.35. Within
            // 0.18 of the centre the factor stays 1.
            val edge = 1 - vignette * 0.65 * distance * distance
            red = rgb[0] * edge
            green = rgb[1] * edge
            blue = rgb[2] * edge

            pixels[index] = (alpha shl 24) or
                (channel(red) shl 16) or (channel(green) shl 8) or channel(blue)
        }
    }

    // Sharpen with a 4-neighbour Laplacian, skipping the border pixels
    val amount = ((doc.adjust["sharpness"] ?: 0.0) / 100.0).coerceIn(0.0, 1.0) * 0.65
    if (amount > 0.0) {
        // Neighbours are read from the copy so that already sharpened pixels do not feed later
        // ones.
        val source = pixels.copyOf()
        val shifts = intArrayOf(16, 8, 0)
        for (y in 1 until h - 1) {
            coroutineContext.ensureActive()
            for (x in 1 until w - 1) {
                val index = y * w + x
                val center = source[index]
                if (center ushr 24 == 0) continue
                // Only the alpha byte is kept here. The colour bytes are ORed in below.
                var value = center and -0x1000000
                for (shift in shifts) {
                    val channel = (center ushr shift) and 0xFF
                    var neighbourhood = 0
                    for (side in 0..3) {
                        val neighbourIndex = when (side) {
                            0 -> index - 1
                            1 -> index + 1
                            2 -> index - w
                            else -> index + w
                        }
                        val neighbour = source[neighbourIndex]
                        // Transparent neighbours count as the centre value
                        neighbourhood += if (neighbour ushr 24 == 0) channel else
                            (neighbour ushr shift) and 0xFF
                    }
                    // Channel 100 with four neighbours of 80 and amount 0.65 gives 100 + 80 × 0.65
                    // = 152.
                    val sharpChannel = channel + (channel * 4 - neighbourhood) * amount
                    value = value or (sharpChannel.roundToInt().coerceIn(0, 255) shl shift)
                }
                pixels[index] = value
            }
        }
    }
}

/**
 * 0.5 becomes 127.5 and rounds to 128.
 */
private fun channel(value: Double) = (value.coerceIn(0.0, 1.0) * 255.0).roundToInt()
