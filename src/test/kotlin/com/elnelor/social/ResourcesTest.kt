/*
 * Checks resources and localisation with the application context alone, with no activity and no
 * server. It covers string and plural lookups and the mapping from server error codes to message
 * resources through errorText. For every language in L10n.languages except English, it checks that
 * most strings are translated and that each translation keeps the English format placeholders.
 */
package com.elnelor.social

import android.content.Context
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import com.elnelor.social.i18n.L10n
import com.elnelor.social.ui.errorText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun stringsAndPluralsLoadByTheirPinnedIds() {
        assertEquals("Elnelor", context.getString(R.string.app_name))
        assertEquals("1 follower", context.resources.getQuantityString(R.plurals.followers_count, 1, 1))
        assertEquals("3 followers", context.resources.getQuantityString(R.plurals.followers_count, 3, 3))
    }

    @Test
    fun errorCodesMapToTheirMessagesAndUnknownOnesToTheGenericOne() {
        // errorText returns a resource id. A known code maps to its own message, while unknown
        // codes all share one generic id.
        assertEquals(context.getString(R.string.error_wrong_password), context.getString(errorText("wrong_password")))
        assertNotEquals(errorText("wrong_password"), errorText("no_such_code"))
        assertEquals(errorText("another_unknown_code"), errorText("no_such_code"))
    }

    /** Each language is translated, and keeps each string's format arguments, which would otherwise fail when formatted. */
    @Test
    fun everyLanguageHasItsTextsWithTheEnglishPlaceholders() {
        // Matches %s and %d with an optional position such as %1$s. No other format specifier is
        // compared.
        val placeholder = Regex("%(\\d+\\$)?[sd]")
        fun Context.arguments(id: Int, count: Int? = null) =
            placeholder.findAll(if (count == null) getString(id) else resources.getQuantityString(id, count)).map { it.value }.sorted().toList()
        // Reflection over the generated R classes yields the id of every string and plural.
        val strings = R.string::class.java.fields.map { it.getInt(null) }
        val plurals = R.plurals::class.java.fields.map { it.getInt(null) }
        for (language in L10n.languages - "en") {
            val localized = context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(Locale(language)) })
            // More than three quarters of the strings must differ from English. For example, with
            // 400 strings, 300 is the bound, so at least 301 must differ.
            assertTrue(language, strings.count { localized.getString(it) != context.getString(it) } > strings.size * 3 / 4)
            strings.forEach { assertEquals("$language ${context.resources.getResourceEntryName(it)}", context.arguments(it), localized.arguments(it)) }
            for (id in plurals) for (count in listOf(0, 1, 2, 5, 21)) {
                // Each localized plural form, reached with the counts 0, 1, 2, 5 and 21, must
                // carry the same placeholders as the English form picked with 5.
                assertEquals("$language ${context.resources.getResourceEntryName(id)}", context.arguments(id, 5), localized.arguments(id, count))
            }
        }
    }

    @Test
    fun languageTagsResolveToSupportedLanguages() {
        // pt-BR resolves to pt, and nl resolves to en.
        assertEquals("pt", L10n.resolve("pt-BR"))
        assertEquals("en", L10n.resolve("nl"))
    }
}
