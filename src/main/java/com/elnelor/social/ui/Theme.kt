/*
 * Builds the app's Material 3 theme from a per-palette color set and exposes that set to
 * composables. universeColors maps a PlanetPalette to a UniverseColors. ElnelorTheme remembers
 * that set, derives a light color scheme from it, and provides it through LocalUniverseColors
 * around a MaterialTheme with fixed corner shapes and locale-tagged typography. The color getters
 * read whichever set the nearest provider supplied. rememberReducedMotion separately exposes the
 * system animator duration scale as observable state.
 */
package com.elnelor.social.ui

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.unit.dp

import com.elnelor.social.i18n.L10n

/**
 * Only the headline, title and label styles get heavier weights; every other style keeps the
 * Material defaults.
 */
private val typography: Typography = run {
    val base = Typography()
    base.copy(
      headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Bold),
      titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold),
      titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
      labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
    )
  }

val BrandBlue = Color(0xFF0868CE)
val BrandCyan = Color(0xFF18C6EE)
val Ink = Color(0xFF0A2351)
val InkSoft = Color(0xFF4A617F)
val Navy = Color(0xFF071E50)
val Ember = Color(0xFFB83227)

/**
 * Every call builds a new UniverseColors, so ElnelorTheme remembers the result per palette instead
 * of calling this on each recomposition.
 */
fun universeColors(palette: PlanetPalette): UniverseColors = when (palette) {
  PlanetPalette.OCEAN -> UniverseColors(
    palette,
    Color(0xFF0868CE),
    Color(0xFF315BC8),
    Color(0xFFF2F7FD),
    Color(0xFFDFEDFF),
    Color(0xFF708BA6),
  )
  PlanetPalette.COSMIC -> UniverseColors(
    palette,
    Color(0xFF7436B5),
    Color(0xFF8240C2),
    Color(0xFFF8F4FC),
    Color(0xFFF0E5FA),
    Color(0xFF9A7AB6),
  )
  PlanetPalette.GOLD -> UniverseColors(
    palette,
    Color(0xFF845600),
    Color(0xFF926115),
    Color(0xFFFCF9F1),
    Color(0xFFF8ECCE),
    Color(0xFFA1804E),
  )
  PlanetPalette.NEBULA -> UniverseColors(
    palette,
    Color(0xFFB3284D),
    Color(0xFFA92A55),
    Color(0xFFFFF5F7),
    Color(0xFFFCE8ED),
    Color(0xFFB4778A),
  )
  PlanetPalette.EMERALD -> UniverseColors(
    palette,
    Color(0xFF006F61),
    Color(0xFF087E88),
    Color(0xFFF2FAF7),
    Color(0xFFDFF5EF),
    Color(0xFF5E9B90),
  )
  PlanetPalette.ICE -> UniverseColors(
    palette,
    Color(0xFF385E84),
    Color(0xFF436A94),
    Color(0xFFF6FAFC),
    Color(0xFFE6F0F7),
    Color(0xFF7895AE),
  )
}

/**
 * Static local: a change invalidates the whole providing subtree, which suits a value that only
 * changes on a palette switch. Outside ElnelorTheme it falls back to OCEAN.
 */
val LocalUniverseColors = staticCompositionLocalOf { universeColors(PlanetPalette.OCEAN) }

/**
 * These getters resolve against the nearest LocalUniverseColors provider, so the same call returns
 * different colors inside differently themed subtrees.
 */
val LocalUniversePalette: PlanetPalette
  @Composable get() = LocalUniverseColors.current.planet

val Blue: Color @Composable get() = LocalUniverseColors.current.accent

/**
 * Electric and Cyan both read alternate, so they always return the same color.
 */
val Electric: Color @Composable get() = LocalUniverseColors.current.alternate

val Cyan: Color @Composable get() = LocalUniverseColors.current.alternate

val Cloud: Color @Composable get() = LocalUniverseColors.current.background

val CloudDeep: Color @Composable get() = LocalUniverseColors.current.tint

val Sky: Color @Composable get() = LocalUniverseColors.current.avatar

val Line: Color @Composable get() = LocalUniverseColors.current.line

/**
 * Puts a 14dp gap between the children of a Row or Column that uses this arrangement.
 */
val FormSpacing = Arrangement.spacedBy(14.dp)

@Composable
fun ElnelorTheme(
  palette: PlanetPalette = PlanetPalette.OCEAN,
  content: @Composable () -> Unit,
) {
  // The language tag is read on every composition, but the remember below is keyed on it, so
  // typography is rebuilt only when the tag changes, for example from "en" to "de".
  val language = L10n.locale().toLanguageTag()
  // Sets localeList on all fifteen Material text styles, so locale-dependent text layout, such as
  // line breaking and font fallback, follows the app language.
  val typography = remember(language) {
    val locales = LocaleList(language)
    typography.copy(
      displayLarge = typography.displayLarge.copy(localeList = locales),
      displayMedium = typography.displayMedium.copy(localeList = locales),
      displaySmall = typography.displaySmall.copy(localeList = locales),
      headlineLarge = typography.headlineLarge.copy(localeList = locales),
      headlineMedium = typography.headlineMedium.copy(localeList = locales),
      headlineSmall = typography.headlineSmall.copy(localeList = locales),
      titleLarge = typography.titleLarge.copy(localeList = locales),
      titleMedium = typography.titleMedium.copy(localeList = locales),
      titleSmall = typography.titleSmall.copy(localeList = locales),
      bodyLarge = typography.bodyLarge.copy(localeList = locales),
      bodyMedium = typography.bodyMedium.copy(localeList = locales),
      bodySmall = typography.bodySmall.copy(localeList = locales),
      labelLarge = typography.labelLarge.copy(localeList = locales),
      labelMedium = typography.labelMedium.copy(localeList = locales),
      labelSmall = typography.labelSmall.copy(localeList = locales),
    )
  }
  // Keyed on palette, so the color set is rebuilt only when a different palette is passed in.
  val universe = remember(palette) { universeColors(palette) }
  // Keyed on universe, which changes only with palette, so the scheme is rebuilt only on a palette
  // switch. The on-colors, surface and error do not vary with the palette; only the accents,
  // containers, background, outlines and surfaceContainer come from it.
  val colors = remember(universe) {
    lightColorScheme(
      primary = universe.accent,
      onPrimary = Color.White,
      primaryContainer = universe.tint,
      onPrimaryContainer = Navy,
      secondary = universe.alternate,
      onSecondary = Color.White,
      secondaryContainer = universe.tint,
      onSecondaryContainer = Navy,
      background = universe.background,
      onBackground = Ink,
      surface = Color(0xFFFDFEFF),
      onSurface = Ink,
      surfaceVariant = universe.tint,
      onSurfaceVariant = InkSoft,
      error = Ember,
      outline = universe.outline,
      outlineVariant = universe.line,
      surfaceContainer = universe.glass,
    )
  }
  // The provider wraps MaterialTheme, so content sees both the raw palette colors and the Material
  // scheme derived from the same set.
  CompositionLocalProvider(LocalUniverseColors provides universe) {
    MaterialTheme(
      colorScheme = colors,
      shapes = Shapes(
        extraSmall = RoundedCornerShape(10.dp),
        small = RoundedCornerShape(14.dp),
        medium = RoundedCornerShape(20.dp),
        large = RoundedCornerShape(26.dp),
        extraLarge = RoundedCornerShape(32.dp),
      ),
      typography = typography,
      content = content,
    )
  }
}

@Composable
fun rememberReducedMotion(): Boolean {
  val resolver = LocalContext.current.contentResolver
  // The first read is synchronous, so the first frame already has the current setting. Keying on
  // resolver gives a new state holder if the context's resolver changes.
  val value = remember(resolver) { mutableStateOf(readReducedMotion(resolver)) }
  // Registration and disposal are paired under the same key. Without onDispose, the observer would
  // keep writing to this state after the composable leaves composition.
  DisposableEffect(resolver) {
    // The main-looper Handler makes onChange run on the main thread, which is where the state
    // write happens.
    val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
      override fun onChange(selfChange: Boolean) {
        value.value = readReducedMotion(resolver)
      }
    }
    // With notifyForDescendants set to false, only changes to this exact setting URI trigger
    // onChange.
    resolver.registerContentObserver(
      Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
      false,
      observer,
    )
    onDispose { resolver.unregisterContentObserver(observer) }
  }
  return value.value
}

/**
 * A missing setting defaults to 1f and so reads as motion on. Only exactly zero counts as reduced;
 * a scale of 0.5 returns false.
 */
private fun readReducedMotion(resolver: ContentResolver): Boolean =
  Settings.Global.getFloat(
    resolver,
    Settings.Global.ANIMATOR_DURATION_SCALE,
    1f,
  ) == 0f
