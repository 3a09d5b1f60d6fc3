package com.elnelor.social.i18n

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.text.BreakIterator
import java.util.Locale

@Composable
fun LanguageResources(content: @Composable () -> Unit) {
    val baseContext = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    val selection = L10n.selection
    val locale = L10n.locale()
    // Recreated when the selection or locale changes, so recomposition picks up the new language.
    val languageContext = remember(baseContext, selection, locale, baseConfiguration) {
        L10n.context(baseContext)
    }
    CompositionLocalProvider(
        LocalContext provides languageContext,
        LocalConfiguration provides languageContext.resources.configuration,
        content = content,
    )
}

fun graphemes(value: String): List<String> {
    if (value.isEmpty()) return emptyList()
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(value)
    val result = mutableListOf<String>()
    var start = iterator.first()
    var end = iterator.next()
    while (end != BreakIterator.DONE) {
        val segment = value.substring(start, end)
        val codePoint = segment.codePointAt(0)
        // Glue ZWJ sequences, variation selectors, skin tones and flag pairs onto the previous cluster.
        val joinsPrevious = result.lastOrNull()?.let { previous ->
            previous.endsWith("\u200D") ||
                codePoint == 0x200D ||
                codePoint in 0xFE00..0xFE0F ||
                codePoint in 0x1F3FB..0x1F3FF ||
                (
                    codePoint in 0x1F1E6..0x1F1FF &&
                        previous.codePointCount(0, previous.length) == 1 &&
                        previous.codePointAt(0) in 0x1F1E6..0x1F1FF
                    )
        } == true
        if (joinsPrevious) {
            result[result.lastIndex] = result.last() + segment
        } else {
            result += segment
        }
        start = end
        end = iterator.next()
    }
    return result
}

/**
 * Negative limits are treated as zero, yielding an empty string.
 */
fun takeGraphemes(value: String, limit: Int): String =
    graphemes(value).take(limit.coerceAtLeast(0)).joinToString("")

@Composable
fun localizedString(@StringRes resource: Int, vararg args: Any): String = L10n.text(resource, *args)

fun Context.ownerActivity(): Activity? {
    // Track visited contexts so a cyclic wrapper chain cannot loop forever.
    val visited = mutableSetOf<Context>()
    var current: Context? = this
    // add returns false on a repeat, ending the walk with null.
    while (current != null && visited.add(current)) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

fun takeSafeCodePoints(value: String, limit: Int): String {
    // Strings within the limit return unchanged without running the break iterator.
    if (value.codePointCount(0, value.length) <= limit) return value
    val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT)
    boundaries.setText(value)
    var start = boundaries.first()
    var end = boundaries.next()
    var length = 0
    var safeEnd = 0
    var previousWasZwj = false
    var previousWasRegionalIndicator = false
    while (end != BreakIterator.DONE) {
        val codePoint = Character.codePointAt(value, start)
        val codePoints = value.codePointCount(start, end)
        // A later cluster joins the previous one after a ZWJ, on a ZWJ, variation selector or
        // skin-tone modifier, or on the second flag letter; the first cluster never joins.
        val joinsPrevious = length > 0 && (
            previousWasZwj ||
                codePoint == 0x200D ||
                codePoint in 0xFE00..0xFE0F ||
                codePoint in 0x1F3FB..0x1F3FF ||
                (codePoint in 0x1F1E6..0x1F1FF && previousWasRegionalIndicator)
            )
        // safeEnd only advances at the start of a non-joined cluster, so a cut never splits a
        // glued emoji sequence.
        if (!joinsPrevious) {
            safeEnd = start
        }
        length += codePoints
        // With limit 3 and "ab👍🏽", the skin tone pushes length to 4 while joined, so the cut falls
        // at safeEnd 2, keeping "ab".
        if (length > limit) {
            return value.substring(
                0,
                if (joinsPrevious) {
                    safeEnd
                } else {
                    start
                },
            )
        }
        previousWasZwj = value.codePointBefore(end) == 0x200D
        // Only an unjoined indicator can start a flag, so a third indicator starts a new pair.
        previousWasRegionalIndicator = codePoint in 0x1F1E6..0x1F1FF && !joinsPrevious
        start = end
        end = boundaries.next()
    }
    // Reached only if the loop ends without exceeding the limit; start then equals the string
    // length.
    return value.substring(0, start)
}
