package com.elnelor.social.i18n

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object L10n {
    private const val PREFS = "interface-language"
    const val SYSTEM = "system"
    val languages =
        listOf("tr", "en", "de", "fr", "es", "it", "pt", "ja", "ko", "ru", "zh")
    /**
     * Indexes line up with languages.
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
    private var application: Context? = null
    private var cachedContext: Context? = null
    private var cachedKey: String = ""
    var selection: String by mutableStateOf(SYSTEM)
        private set
    private var revision by mutableIntStateOf(0)

    /**
     * Keeps only the language subtag; unsupported languages map to "en", e.g. "pt-BR" gives "pt",
     * "nl" gives "en".
     */
    fun resolve(tag: String): String = Locale.forLanguageTag(tag).language.takeIf { it in languages } ?: "en"

    fun initialize(context: Context) {
        application = context.applicationContext
        cachedContext = null
        cachedKey = ""
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", SYSTEM)
        // Unknown stored values, including "system", become SYSTEM.
        selection = stored?.takeIf { it in languages } ?: SYSTEM
    }

    fun locale(): Locale {
        // Read so that composition observing the locale is invalidated on language changes
        @Suppress("UNUSED_EXPRESSION")
        revision
        val system = Resources.getSystem().configuration.locales[0] ?: Locale.ENGLISH
        val tag = if (selection == SYSTEM) system.toLanguageTag() else selection
        return Locale.forLanguageTag(resolve(tag))
    }

    fun wrap(context: Context): Context {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", SYSTEM)
        val system = Resources.getSystem().configuration.locales[0] ?: Locale.ENGLISH
        // Unlike locale(), this reads preferences directly because it runs before initialize, e.g.
        // in attachBaseContext; "system" is not in languages, so it falls back to the device
        // locale.
        val tag = stored?.takeIf { it in languages } ?: resolve(system.toLanguageTag())
        return context.configured(Locale.forLanguageTag(tag))
    }

    private fun Context.configured(locale: Locale): Context {
        val configuration = Configuration(resources.configuration)
        configuration.setLocales(LocaleList(locale))
        configuration.setLayoutDirection(locale)
        val configured = createConfigurationContext(configuration)
        return LocalizedContext(this, configured)
    }

    fun context(context: Context): Context = context.configured(locale())

    fun setLanguage(context: Context, language: String) {
        // Only "system" or a listed language code is accepted.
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
        // Throws until initialize or setLanguage has stored the application context.
        val app = application ?: error("Language resources not initialized")
        val current = locale()
        val resources = synchronized(this) {
            val sysConfig = app.resources.configuration
            // Key combines locale tag and configuration hash, so a rotation or font change also
            // rebuilds the cached context.
            val key = current.toLanguageTag() + ":" + sysConfig.hashCode()
            if (cachedContext == null || key != cachedKey) {
                cachedContext = context(app)
                cachedKey = key
            }
            cachedContext!!.resources
        }
        val pluralId = pluralResource(id)
        // Plural form is chosen only when the first argument is a Number; negatives count as zero.
        val base = if (pluralId != null && args.firstOrNull() is Number) {
            resources.getQuantityString(
                pluralId,
                maxOf((args[0] as Number).toInt(), 0),
            )
        } else {
            resources.getString(id)
        }
        if (args.isEmpty()) return base
        val arguments =
            args.map { arg ->
                when (arg) {
                    is Number -> number(arg)
                    else -> arg
                }
            }.toTypedArray()
        // Numbers are already formatted as locale strings, so each %d or %1$d becomes %s or %1$s
        // to accept them.
        val pattern = base.replace(Regex("%(\\d+\\$)?d")) { it.value.dropLast(1) + "s" }
        return String.format(current, pattern, *arguments)
    }

    fun number(value: Number): String = NumberFormat.getNumberInstance(locale()).format(value)

    fun clockFormatter(): DateTimeFormatter {
        val app = application
        // Without an application context, or with no setting, the locale's short time style is
        // used.
        val setting = app?.let { Settings.System.getString(it.contentResolver, "time_12_24") }
        return when (setting) {
            "24" -> DateTimeFormatter.ofPattern("HH:mm", locale())
            "12" -> DateTimeFormatter.ofPattern("h:mm a", locale())
            else -> DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale())
        }
    }

    /**
     * Tries ISO offset format, then RFC 1123; if both fail the input string is returned unchanged.
     */
    fun dateTime(iso: String): String = runCatching {
        val instant =
            runCatching { OffsetDateTime.parse(iso).toInstant() }
                .getOrElse { ZonedDateTime.parse(iso, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }
        val time = instant.atZone(ZoneId.systemDefault())
        "${time.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale()))} ${time.format(clockFormatter())}"
    }.getOrDefault(iso)
}
