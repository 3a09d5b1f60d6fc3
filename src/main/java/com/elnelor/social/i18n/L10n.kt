/*
 * Picks the interface language, stores it in shared preferences and builds locale-configured
 * contexts from which strings, numbers and times are formatted. Selection and revision are Compose
 * state, so setLanguage both persists the choice and invalidates any composition that read
 * locale(); LanguageResources then rebuilds the configured context and provides it to its content.
 * text needs initialize or setLanguage to have set the application context first, and keeps one
 * configured context cached. The trailing helpers split or truncate strings by user-perceived
 * characters, keeping emoji sequences and flag pairs whole, and walk context wrappers to find an
 * Activity.
 */
package com.elnelor.social.i18n

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.text.BreakIterator
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object L10n {
    /**
     * Name of the preferences file; the choice is kept under the key "language".
     */
    private const val PREFS = "interface-language"
    const val SYSTEM = "system"
    val languages =
        listOf("tr", "en", "de", "fr", "es", "it", "pt", "ja", "ko", "ru", "zh")
    /**
     * Parallel to languages by index ("tr" pairs with "Türkçe"), so both lists must keep the same
     * order and length.
     */
    val names =
        listOf(
            "Türkçe",
            "English",
            "Deutsch",
            "Français",
            "Español",
            "Italiano",
            "Português",
            "日本語",
            "한국어",
            "Русский",
            "简体中文",
        )
    /**
     * Set only by initialize; while null, text throws and clockFormatter falls back to the
     * locale's short time.
     */
    private var application: Context? = null
    /**
     * Cache for text, keyed by cachedKey (language tag plus configuration hash); initialize clears
     * both.
     */
    private var cachedContext: Context? = null
    private var cachedKey: String = ""
    /**
     * Either a code from languages or SYSTEM; being snapshot state, composables that read it
     * recompose when it changes.
     */
    var selection: String by mutableStateOf(SYSTEM)
        private set
    /**
     * Bumped on every setLanguage, so readers of locale() are invalidated even when the same value
     * is selected again.
     */
    private var revision by mutableIntStateOf(0)

    /**
     * Keeps only the language subtag and falls back to "en" for anything unsupported, e.g. "pt-BR"
     * gives "pt", "nl-NL" gives "en".
     */
    fun resolve(tag: String): String = Locale.forLanguageTag(tag).language.takeIf { it in languages } ?: "en"

    fun initialize(context: Context) {
        application = context.applicationContext
        cachedContext = null
        cachedKey = ""
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", SYSTEM)
        // Any stored value outside languages, including "system" itself, becomes SYSTEM.
        selection = stored?.takeIf { it in languages } ?: SYSTEM
    }

    fun locale(): Locale {
        // Read so that composition observing the locale is invalidated on language changes
        @Suppress("UNUSED_EXPRESSION")
        revision
        // Uses the device's first locale, not the app's, so SYSTEM follows the phone setting; e.g.
        // de-AT resolves to "de".
        val system = Resources.getSystem().configuration.locales[0] ?: Locale.ENGLISH
        val tag = if (selection == SYSTEM) system.toLanguageTag() else selection
        return Locale.forLanguageTag(resolve(tag))
    }

    fun wrap(context: Context): Context {
        // Reads preferences directly instead of selection, so this works before initialize has
        // run; a stored "system" or unknown code falls back to the resolved device locale.
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", SYSTEM)
        val system = Resources.getSystem().configuration.locales[0] ?: Locale.ENGLISH
        val tag = stored?.takeIf { it in languages } ?: resolve(system.toLanguageTag())
        return context.configured(Locale.forLanguageTag(tag))
    }

    private fun Context.configured(locale: Locale): Context {
        val configuration = Configuration(resources.configuration)
        configuration.setLocales(LocaleList(locale))
        // Layout direction follows the chosen locale rather than the base configuration.
        configuration.setLayoutDirection(locale)
        val configured = createConfigurationContext(configuration)
        return LocalizedContext(this, configured)
    }

    fun context(context: Context): Context = context.configured(locale())

    fun setLanguage(context: Context, language: String) {
        // Throws IllegalArgumentException for any code not supported.
        require(language == SYSTEM || language in languages)
        if (application == null) {
            initialize(context)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("language", language).apply()
        selection = language
        revision += 1
    }

    fun text(id: Int, vararg args: Any?): String {
        val app = application ?: error("Language resources not initialized")
        val current = locale()
        // Guards the two cache fields; the configuration hash in the key makes any change to the
        // app configuration rebuild the context.
        val resources = synchronized(this) {
            val sysConfig = app.resources.configuration
            val key = current.toLanguageTag() + ":" + sysConfig.hashCode()
            if (cachedContext == null || key != cachedKey) {
                cachedContext = context(app)
                cachedKey = key
            }
            cachedContext!!.resources
        }
        val pluralId = pluralResource(id)
        // When pluralResource maps the id and the first argument is a Number, that number picks
        // the quantity, truncated to Int and clamped at zero: 2.7 gives 2, -3 gives 0.
        val base = if (pluralId != null && args.firstOrNull() is Number) {
            resources.getQuantityString(
                pluralId,
                maxOf((args[0] as Number).toInt(), 0),
            )
        } else {
            resources.getString(id)
        }
        if (args.isEmpty()) return base
        // Numbers are pre-formatted with locale grouping, so they become strings.
        val arguments =
            args.map { arg ->
                when (arg) {
                    is Number -> number(arg)
                    else -> arg
                }
            }.toTypedArray()
        // Those strings would fail against %d, so each %d becomes %s: "%1$d" becomes "%1$s", "%d"
        // becomes "%s".
        val pattern = base.replace(Regex("%(\\d+\\$)?d")) { it.value.dropLast(1) + "s" }
        return String.format(current, pattern, *arguments)
    }

    /**
     * Uses the selected locale's grouping, e.g. 1234567 prints as "1.234.567" in German.
     */
    fun number(value: Number): String = NumberFormat.getNumberInstance(locale()).format(value)

    fun clockFormatter(): DateTimeFormatter {
        val app = application
        // Android's 12/24-hour system setting; "24" formats 14:05 as "14:05", "12" as "2:05 PM",
        // anything else uses the locale's short style.
        val setting = app?.let { Settings.System.getString(it.contentResolver, "time_12_24") }
        return when (setting) {
            "24" -> DateTimeFormatter.ofPattern("HH:mm", locale())
            "12" -> DateTimeFormatter.ofPattern("h:mm a", locale())
            else -> DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale())
        }
    }

    /**
     * Tries an ISO offset date-time first, then RFC 1123; if both fail or formatting throws, the
     * input string is returned unchanged.
     */
    fun dateTime(iso: String): String = runCatching {
        val instant =
            runCatching { OffsetDateTime.parse(iso).toInstant() }
                .getOrElse { ZonedDateTime.parse(iso, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }
        // Shown in the device's default zone as a medium date followed by the clock time.
        val time = instant.atZone(ZoneId.systemDefault())
        "${time.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale()))} ${time.format(clockFormatter())}"
    }.getOrDefault(iso)
}

@Composable
fun LanguageResources(content: @Composable () -> Unit) {
    val baseContext = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    val selection = L10n.selection
    // Reading selection and locale() here subscribes this composable to language changes; the
    // locale is a key too, since SYSTEM follows the device locale.
    val locale = L10n.locale()
    val languageContext = remember(baseContext, selection, locale, baseConfiguration) {
        L10n.context(baseContext)
    }
    CompositionLocalProvider(
        LocalContext provides languageContext,
        LocalConfiguration provides languageContext.resources.configuration,
        content = content,
    )
}

/**
 * Starts from the platform's character boundaries, then merges segments that should stay together.
 * A third regional indicator after a complete flag starts a new entry, because the previous entry
 * must be a single indicator to pair.
 */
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

fun takeGraphemes(value: String, limit: Int): String =
    graphemes(value).take(limit.coerceAtLeast(0)).joinToString("")

@Composable
fun localizedString(@StringRes resource: Int, vararg args: Any): String = L10n.text(resource, *args)

fun Context.ownerActivity(): Activity? {
    // Track visited contexts so a cyclic wrapper chain cannot loop forever.
    val visited = mutableSetOf<Context>()
    var current: Context? = this
    while (current != null && visited.add(current)) {
        if (current is Activity) return current
        // Stops at the first non-wrapper context.
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

/**
 * Limit counts code points, not clusters. The cut always lands where a cluster starts, so emoji
 * sequences and flags are never split: with limit 3, "ab" followed by a two-code-point flag
 * segment reaches 4 and returns "ab".
 */
fun takeSafeCodePoints(value: String, limit: Int): String {
    if (value.codePointCount(0, value.length) <= limit) return value
    val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT)
    boundaries.setText(value)
    var start = boundaries.first()
    var end = boundaries.next()
    var length = 0
    // Start of the latest segment that began a new cluster; used when the overflowing segment
    // joins an earlier one.
    var safeEnd = 0
    var previousWasZwj = false
    var previousWasRegionalIndicator = false
    while (end != BreakIterator.DONE) {
        val codePoint = Character.codePointAt(value, start)
        val codePoints = value.codePointCount(start, end)
        val joinsPrevious = length > 0 && (
            previousWasZwj ||
                codePoint == 0x200D ||
                codePoint in 0xFE00..0xFE0F ||
                codePoint in 0x1F3FB..0x1F3FF ||
                (codePoint in 0x1F1E6..0x1F1FF && previousWasRegionalIndicator)
            )
        if (!joinsPrevious) {
            safeEnd = start
        }
        length += codePoints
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
        // Set only for an indicator that starts a pair, so the next indicator joins it but a third
        // does not.
        previousWasRegionalIndicator = codePoint in 0x1F1E6..0x1F1FF && !joinsPrevious
        start = end
        end = boundaries.next()
    }
    return value.substring(0, start)
}
