package com.elnelor.social.studio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

// The global adjustment tools.  Constructing it maps the UI values (-100..100)
// once, so apply() is only the per-pixel math.
class StudioTone(private val settings: Map<String, Double>) {
    /**
     * Missing keys read as 0, and every UI value is divided by 100, so the neutral setting leaves
     * a pixel unchanged.
     */
    private fun value(k: String) = (settings[k] ?: 0.0) / 100.0
    /**
     * Two stops each way: exposure -100 gives a factor of 0.25, 0 gives 1, and 100 gives 4.
     */
    private val exposure = 2.0.pow(value("exposure") * 2.0)
    private val bright = value("brightness") * 0.25
    /**
     * Added to red and subtracted from blue, so green and mean brightness stay put. At 100 that is
     * ±0.12.
     */
    private val temperature = value("temperature") * 0.12
    private val angle = value("hue") * PI         // -100..100 mapped to -π..π
    private val cosAngle = cos(angle)
    private val sinAngle = sin(angle)
    private val highlights = value("highlights") * 0.25
    private val shadows = value("shadows") * 0.25
    /**
     * Contrast -100 gives a factor of 0.2 and 100 gives 1.8, so the slope never reaches zero or
     * goes negative.
     */
    private val contrast = 1.0 + value("contrast") * 0.8
    private val saturation = value("saturation")
    private val vibrance = value("vibrance")
    private val fade = value("fade")

    // Writes the adjusted r,g,b into `out`.
    fun apply(red: Double, green: Double, blue: Double, out: DoubleArray) {
        var r = red * exposure + bright + temperature
        var g = green * exposure + bright
        var b = blue * exposure + bright - temperature

        // Hue rotation through YIQ.
        if (angle != 0.0) {
            val y = 0.299 * r + 0.587 * g + 0.114 * b
            val i = 0.596 * r - 0.274 * g - 0.322 * b
            val q = 0.211 * r - 0.523 * g + 0.312 * b
            val ri = i * cosAngle - q * sinAngle
            val rq = i * sinAngle + q * cosAngle
            r = y + 0.956 * ri + 0.621 * rq
            g = y - 0.272 * ri - 0.647 * rq
            b = y - 1.106 * ri + 1.703 * rq
        }

        // Highlights/shadows weight by luma; contrast pivots around mid-grey.
        val luma = (0.2126 * r + 0.7152 * g + 0.0722 * b).coerceIn(0.0, 1.0)
        // Squared weights confine highlights to bright pixels and shadows to dark ones. At luma
        // 0.5 each side gets a quarter of its strength.
        val tone = highlights * luma * luma + shadows * (1.0 - luma) * (1.0 - luma)
        r = ((r + tone - 0.5) * contrast) + 0.5
        g = ((g + tone - 0.5) * contrast) + 0.5
        b = ((b + tone - 0.5) * contrast) + 0.5

        // Vibrance lifts low-chroma pixels more than already-vivid ones.
        val gray = 0.2126 * r + 0.7152 * g + 0.0722 * b
        val maxC = max(r, max(g, b))
        val minC = min(r, min(g, b))
        // Chroma is clamped so vibrance can only add; at chroma 1 it contributes nothing.
        val chroma = (maxC - minC).coerceIn(0.0, 1.0)
        val sat = 1.0 + saturation + vibrance * (1.0 - chroma)
        r = gray + (r - gray) * sat
        g = gray + (g - gray) * sat
        b = gray + (b - gray) * sat

        // Fade lifts the blacks to a soft floor.
        // Output values are not clamped. Fade 100 maps 0 to 0.14 and 1 to 0.79.
        r = r * (1.0 - fade * 0.35) + fade * 0.14
        g = g * (1.0 - fade * 0.35) + fade * 0.14
        b = b * (1.0 - fade * 0.35) + fade * 0.14

        out[0] = r; out[1] = g; out[2] = b
    }
}
