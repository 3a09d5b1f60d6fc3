package com.elnelor.social

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elnelor.social.i18n.L10n
import com.elnelor.social.ui.errorText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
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
        assertEquals(context.getString(R.string.error_wrong_password), context.getString(errorText("wrong_password")))
        assertNotEquals(errorText("wrong_password"), errorText("no_such_code"))
        assertEquals(errorText("another_unknown_code"), errorText("no_such_code"))
    }

    @Test
    fun languageTagsResolveToSupportedLanguages() {
        assertEquals("pt", L10n.resolve("pt-BR"))
        assertEquals("en", L10n.resolve("nl"))
    }
}
