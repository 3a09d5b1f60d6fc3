/*
 * Holds a theme's colour set and derives lighter shades for lines, glass and avatars from it.
 */
package com.elnelor.social.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

data class UniverseColors(
    val planet: PlanetPalette,
    val accent: Color,
    val alternate: Color,
    val background: Color,
    val tint: Color,
    val outline: Color,
) {
    val line: Color get() = outline.copy(alpha = 0.34f)
    /**
     * A fraction of 0.35 keeps the result 65% white.
     */
    val glass: Color get() = lerp(Color.White, tint, 0.35f)
    val avatar: Color get() = lerp(Color.White, planet.middle, 0.3f)
}
