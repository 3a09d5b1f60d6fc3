/*
 * Draws the app's visuals from the palette in LocalUniverseColors: a sky gradient backdrop, a
 * ringed planet on a Canvas, and that mark beside the app name. Every colour comes from the
 * current palette, so changing the palette restyles all three.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke

/** The backdrop of the plain screens: the planet palette's sky, from its background to its tint. */
@Composable
fun UniverseBackground(modifier: Modifier) {
    val colors = LocalUniverseColors.current
    // The gradient runs from the palette's background at the top to its tint at the bottom.
    Box(modifier.background(Brush.verticalGradient(listOf(colors.background, colors.tint))))
}

/** The app's mark: the palette's planet with its ring. */
@Composable
fun ElnelorMark(modifier: Modifier) {
    val planet = LocalUniverseColors.current.planet
    Canvas(modifier) {
        // The planet's radius is 32% of the shorter side, so on a 100 by 100 canvas it is 32 and
        // fits inside any aspect ratio.
        val radius = size.minDimension * 0.32f
        drawCircle(Brush.radialGradient(listOf(planet.light, planet.middle, planet.deep), center, radius), radius)
        val ring = Size(size.width * 0.9f, size.height * 0.3f)
        // The ring is drawn after the planet, so it lies over it. On a 100 by 100 canvas the oval
        // is 90 by 30, its top-left at (5, 35) so it is centred, with a stroke of 5.
        drawOval(planet.ring, Offset(center.x - ring.width / 2, center.y - ring.height / 2), ring, style = Stroke(size.minDimension * 0.05f))
    }
}

/** The mark with the app's name beside it; [large] for the home header. */
@Composable
fun ElnelorWordmark(modifier: Modifier, large: Boolean) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The mark is 36dp in the large header and 24dp elsewhere; the title style follows the
        // same flag.
        ElnelorMark(Modifier.size(if (large) 36.dp else 24.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            localizedString(R.string.app_name),
            color = navy,
            fontWeight = FontWeight.Bold,
            style = if (large) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
        )
    }
}
