/*
 * Provides a fixed set of 24×24 line icons as Compose ImageVectors, each built from SVG-style path
 * data by the private line() helper. Every public icon is a lazy property, so its path is parsed
 * and its vector built only on first read and then reused. Outline and filled variants of the same
 * shape share one path constant and differ only in the filled flag. All icons draw in black with
 * the same rounded 1.8-unit stroke, so the set looks uniform.
 */
package com.elnelor.social.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Line-icon set built as ImageVectors, created lazily on first use.
 */
object AppIcons {

    /**
     * Kept as a constant because Heart and HeartFilled both use it, so the outline and the filled
     * heart are guaranteed to match in shape.
     */
    private const val HEART = "M12 20.5s-7.6-4.5-9.2-9.1C1.7 8 3.9 4.5 7.4 4.5c2 0 3.6 1 4.6 2.7 1-1.7 2.6-2.7 4.6-2.7 3.5 0 5.7 3.5 4.6 6.9-1.6 4.6-9.2 9.1-9.2 9.1z"
    private const val HOME = "M4 11l8-7 8 7v8a1 1 0 0 1-1 1h-4v-6H9v6H5a1 1 0 0 1-1-1z"
    private const val PERSON = "M12 12a4 4 0 1 0 0-8 4 4 0 0 0 0 8zM4.5 20.5c.6-3.8 3.7-6 7.5-6s6.9 2.2 7.5 6"

    /**
     * Parses pathData into path nodes and wraps them in a single-path vector. The stroke is always
     * applied; filled only adds a black fill under that same stroke.
     */
    private fun line(pathData: String, filled: Boolean = false): ImageVector {
        // The viewport equals the default size, so one path unit maps to 1dp at default size, and
        // the 1.8 stroke is 1.8dp wide there.
        return ImageVector.Builder(
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f
        ).addPath(
            pathData = PathParser().parsePathString(pathData).toNodes(),
            fill = if (filled) SolidColor(Color.Black) else null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
    }

    /**
     * Because of lazy, the object itself parses nothing; each icon parses once on first access,
     * and later reads return the cached vector.
     */
    val Mail by lazy { line("M3 5h18v14H3zM3 5l9 8 9-8") }
    val Camera by lazy { line("M4 7h4l2-3h4l2 3h4v13H4zM12 16a3 3 0 1 0 0-6 3 3 0 0 0 0 6z") }
    val People by lazy { line("M10 12a4 4 0 1 0 0-8 4 4 0 0 0 0 8zM3 21v-2a7 7 0 0 1 14 0v2M17 4a4 4 0 0 1 0 8M21 21v-2a7 7 0 0 0-3-5.7") }
    val Broadcast by lazy { line("M12 11v10M12 8h.01M8.5 11.5a5 5 0 0 1 0-7M15.5 4.5a5 5 0 0 1 0 7M5 15a10 10 0 0 1 0-14M19 1a10 10 0 0 1 0 14") }
    val Compass by lazy { line("M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20zM16 8l-2 6-6 2 2-6z") }
    val Crown by lazy { line("M3 6l5 5 4-7 4 7 5-5-2 14H5zM6 16h12") }
    val Gift by lazy { line("M4 11h16v10H4zM3 7h18v4H3zM12 7v14M12 7S10 3 8 3a2 2 0 0 0 0 4zM12 7s2-4 4-4a2 2 0 0 1 0 4z") }

    // Gift catalogue
    val GiftClap by lazy { line("M8 11L5 8a1.5 1.5 0 0 1 2-2l5 5-2-5a1.5 1.5 0 0 1 3-1l3 7c1 3 0 6-3 8s-6 1-8-1l-3-4a1.5 1.5 0 0 1 2-2zM18 3l1-2M20 6l2-1M21 10h2") }
    val GiftFlower by lazy { line("M12 9a3 3 0 1 1 0 6 3 3 0 0 1 0-6zM12 9c-2-3 0-6 0-6s2 3 0 6zM15 12c3-2 6 0 6 0s-3 2-6 0zM12 15c2 3 0 6 0 6s-2-3 0-6zM9 12c-3 2-6 0-6 0s3-2 6 0z") }
    /**
     * With filled = true the shape is filled and still stroked, so the visible star extends about
     * 0.9 units (half the stroke width) past its path edge.
     */
    val GiftStar by lazy { line("M12 3l2.8 5.9 6.2.9-4.5 4.5 1.1 6.4L12 17.7l-5.6 3 1.1-6.4L3 9.8l6.2-.9z", filled = true) }
    val GiftCrown by lazy { line("M3 8l4.5 4L12 5l4.5 7L21 8l-2 11H5z", filled = true) }
    val GiftRocket by lazy { line("M12 2c3 2 5 6 5 10v4H7v-4c0-4 2-8 5-10zM7 13l-3 4v3l3-2M17 13l3 4v3l-3-2M10 18h4l-2 4z") }

    /**
     * Heart and HeartFilled are separate lazy values, so reading one does not build the other.
     */
    val Heart by lazy { line(HEART) }
    val HeartFilled by lazy { line(HEART, filled = true) }
    val Bubble by lazy { line("M12 4c-4.7 0-8.5 3.4-8.5 7.6 0 2.2 1 4.1 2.7 5.5l-.7 3.4 4-1.6c.8.2 1.6.3 2.5.3 4.7 0 8.5-3.4 8.5-7.6S16.7 4 12 4z") }
    val Search by lazy { line("M11 4a7 7 0 1 0 0 14 7 7 0 0 0 0-14zM20 20l-4-4") }
    val Home by lazy { line(HOME) }
    val HomeFilled by lazy { line(HOME, filled = true) }
    val Person by lazy { line(PERSON) }
    val PersonFilled by lazy { line(PERSON, filled = true) }

    val Pencil by lazy { line("M4 20l1-4L16 5a2 2 0 0 1 3 3L8 19zM14 7l3 3") }
    val Back by lazy { line("M15 5l-7 7 7 7") }
    val Refresh by lazy { line("M20 12a8 8 0 1 1-2.3-5.7M20 4v5h-5") }
    val Image by lazy { line("M4 5h16v14H4zM4 16l5-5 4 4 3-3 4 4") }
    val Video by lazy { line("M3 7h12v10H3zM15 11l6-3v8l-6-3") }
    val Bell by lazy { line("M6 16.5V11a6 6 0 1 1 12 0v5.5l1.5 2h-15zM10 21h4") }
    val Chat by lazy { line("M4 5h16v11H9l-5 4zM8 9h8M8 12.5h5") }
    val Phone by lazy { line("M6 3h3l2 5-2.5 1.5a11 11 0 0 0 6 6L16 13l5 2v3a3 3 0 0 1-3 3A15 15 0 0 1 3 6a3 3 0 0 1 3-3z") }
    val VideoOff by lazy { line("M3 7h12v10H3zM15 11l6-3.5v9L15 13M3 3l18 18") }
    val Mic by lazy { line("M9 5a3 3 0 0 1 6 0v6a3 3 0 0 1-6 0zM5 11a7 7 0 0 0 14 0M12 18v3") }
    /**
     * Reuses the Mic path and adds the subpath from (3,3) to (21,21), the same diagonal slash that
     * VideoOff and Muted use.
     */
    val MicOff by lazy { line("M9 5a3 3 0 0 1 6 0v6a3 3 0 0 1-6 0zM5 11a7 7 0 0 0 14 0M12 18v3M3 3l18 18") }
    val Speaker by lazy { line("M4 9.5h4L13 5v14l-5-4.5H4zM16.5 9a4 4 0 0 1 0 6M19 6.5a8 8 0 0 1 0 11") }
    val SpeakerOff by lazy { line("M4 9.5h4L13 5v14l-5-4.5H4zM17 10l4 4M21 10l-4 4") }
    val Flip by lazy { line("M4 12a8 8 0 0 1 14-5l2 2M20 5v4h-4M20 12a8 8 0 0 1-14 5l-2-2M4 19v-4h4") }
    val Wave by lazy { line("M3 9.5c3-4 6-4 9-1s6 3 9-1M3 16c3-4 6-4 9-1s6 3 9-1") }
    val Send by lazy { line("M4 12l16-8-6 16-2.5-6.5z") }
    val Check by lazy { line("M5 12.5l4.5 4.5L19 7.5") }
    val Clock by lazy { line("M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18zM12 7v5l3 2") }
    val Alert by lazy { line("M12 3l9.5 17h-19zM12 10v4.5M12 17.5v.5") }
    val Eye by lazy { line("M2.5 12s3.5-6.5 9.5-6.5S21.5 12 21.5 12 18 18.5 12 18.5 2.5 12 2.5 12zM12 15a3 3 0 1 0 0-6 3 3 0 0 0 0 6z") }
    /**
     * Play is a closed triangle drawn filled, so its round-joined stroke softens the corners of
     * the solid shape.
     */
    val Play by lazy { line("M8 5v14l11-7z", filled = true) }
    val Pause by lazy { line("M8 5v14M16 5v14") }
    val Trash by lazy { line("M5 7h14M10 7V4h4v3M7 7l1 13h8l1-13") }
    val Lock by lazy { line("M6 11h12v9H6zM9 11V8a3 3 0 0 1 6 0v3") }
    val Stop by lazy { line("M7 7h10v10H7z", filled = true) }
    val Close by lazy { line("M6 6l12 12M18 6L6 18") }
    val Copy by lazy { line("M9 9h11v11H9zM5 15H4V4h11v1") }
    val Pin by lazy { line("M9 4h6l-1 6 3 3H7l3-3zM12 13v7") }
    val Muted by lazy { line("M6 16.5V11a6 6 0 0 1 9.5-4.9M18 11v5.5l1.5 2H8M10 21h4M3 3l18 18") }
    /**
     * Each subpath is a 0.01-long horizontal segment; with the round cap it renders as a dot about
     * 1.8 units across, giving three stacked dots at y = 6, 12 and 18.
     */
    val More by lazy { line("M12 6h.01M12 12h.01M12 18h.01") }
    val Reply by lazy { line("M10 8L5 12.5l5 4.5M5 12.5h9a5 5 0 0 1 5 5V19") }
}
