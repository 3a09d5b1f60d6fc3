package com.elnelor.social.ui

import android.os.SystemClock

import java.time.Duration
import java.time.Instant

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Font scale raises the headroom (never shrinks cards). */
fun orbitLayout(width: Float, fontScale: Float = 1f): OrbitLayout {
    // Widths under 544 use 85% of the width.
    val contentWidth = if (width < 544f) width * 0.85f else width
    // Headroom grows with font scales above 1.
    val headroom = 48f + 16f * fontScale.coerceAtLeast(1f)
    // Each cell takes half of the width left after the 32 margin on both sides, less a 4 gap; at
    // least 1 to avoid dividing by zero below.
    val cellWidth = ((width - 32f * 2) / 2 - 4f).coerceAtLeast(1f)
    val cellHeight = ((contentWidth - headroom) / 2 - 4f).coerceAtLeast(1f)
    // Minimum clearance between neighbouring card centres, measured in cell units; 66 is the card
    // width and headroom plus 2 its height.
    val chord = hypot(66f / cellWidth, (headroom + 2f) / cellHeight)
    // The first slot count (largest first) and radius (smallest first) that clears
    // the headroom and keeps neighbouring cards apart wins; if none fits, a
    // single-slot layout without orbit radius is returned.
    for (candidate in listOf(12, 10, 8, 6, 4, 3, 2)) {
        for (multiplier in listOf(0.5f, 0.55f, 0.6f, 0.65f, 0.7f, 0.75f, 0.8f, 0.85f, 0.9f)) {
            // Gap is the smaller of the chord between adjacent slots and the distance from a slot
            // to the neighbouring centre; both must reach the chord.
            val arc = 2f * multiplier
            val gap = min(
                arc * sin(PI.toFloat() / candidate),
                sqrt(1f + multiplier * multiplier - arc * cos(PI.toFloat() / candidate)),
            )
            val orbit = multiplier * cellHeight
            // The orbit must clear half the headroom plus a 32 margin, for example headroom 64
            // needs an orbit of at least 64.
            if (orbit >= headroom / 2f + 32f && gap >= chord) {
                return OrbitLayout(
                    contentWidth, cellWidth, cellHeight, cellWidth * multiplier, orbit, candidate, headroom,
                )
            }
        }
    }
    // Capacity 1 with zero radii places a single card in the centre.
    return OrbitLayout(contentWidth, cellWidth, cellHeight, 0f, 0f, 1, headroom)
}

/** The slot count of the layout for the given width (1 when no orbit fits). */
fun orbitCapacity(width: Float): Int = orbitLayout(width).capacity

/** Remaining time until [until]: the span from the [server] timestamp minus the
 *  monotonic time elapsed since receipt; 0 when missing or unparsable. */
fun orbitStoryRemaining(
    until: String?,
    server: String,
    received: Long,
    now: Long = SystemClock.elapsedRealtime(),
): Long {
    // A missing end time counts as expired.
    until ?: return 0L
    // A parse failure of either timestamp yields 0 instead of throwing.
    return runCatching {
        // Elapsed time is clamped at 0 so a clock value older than receipt never extends the span;
        // the result can be negative once past the end.
        Duration.between(Instant.parse(server), Instant.parse(until)).toMillis() -
            (now - received).coerceAtLeast(0L)
    }.getOrDefault(0L)
}
