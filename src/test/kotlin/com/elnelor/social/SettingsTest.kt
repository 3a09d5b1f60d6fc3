/*
 * Drives the account settings of MainActivity, reached from the own profile, and checks each
 * change against server.state. The changes cover email and phone, password and sessions, language,
 * privacy and notification choices, blocks, and account deletion. openSettings signs in as Ada and
 * opens the account page, or one page under it. The tests then type into labelled fields, press
 * labelled controls, and wait either for a result text or for onScreen to see the server change. A
 * few steps go straight through compose, to clear a field, scroll, or pick one of several matching
 * nodes.
 */
package com.elnelor.social

import android.content.res.Configuration
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.i18n.L10n
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings pages from the own profile, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * Ada's password, correct horse, is the value the current-password checks accept.
     */
    private val ada = server.state.addUser("ada@example.org", "ada_l", "Ada", "correct horse")

    /** Shown or held in a field. */
    private fun waitFor(id: Int) = waitFor(hasText(text(id)))

    /** Signed in as Ada, on the account page (or the [page] opened from it). */
    private fun openSettings(page: Int? = null) {
        launch(ada)
        press(R.string.nav_me)
        press(R.string.account_title)
        if (page != null) press(page)
    }

    @Test
    fun emailChangeNeedsThePasswordAndCanBeCancelled() {
        openSettings()
        press(R.string.verify_send)
        waitFor(R.string.verify_sent)
        // The verification request is recorded under her current address.
        assertEquals(listOf("ada@example.org"), server.state.verificationRequests)
        press(R.string.email_change)
        type(R.string.email_new, "ada@example.net")
        type(R.string.password, "wrong horse")
        press(R.string.email_change)
        waitFor(R.string.error_wrong_password)
        // The email field keeps the new address after the refusal, so only the password is cleared
        // and retyped.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.password))).performTextClearance()
        type(R.string.password, "correct horse")
        press(R.string.email_change)
        // Once the change is pending, the new address shows as plain text outside any field.
        waitFor(hasText("ada@example.net") and !hasSetTextAction())
        assertEquals("ada@example.net", ada.pendingEmail)
        press(R.string.email_cancel_pending)
        onScreen { ada.pendingEmail == null }
    }

    @Test
    fun phoneIsSavedWithItsCountry() {
        openSettings()
        press(R.string.phone_add)
        type(R.string.phone_hint, "070 123 45 67")
        // The country is picked by its label plus dial code. The national number 070 123 45 67 is
        // then saved as +46701234567, which drops the leading 0 and the spaces.
        compose.onNode(hasClickAction() and hasText("${text(R.string.ui_isvec_0a3b61)} +46")).performClick()
        press(R.string.save)
        waitFor(hasText("+46701234567"))
        assertEquals("+46701234567", ada.phone)
    }

    @Test
    fun passwordChangeNeedsTheCurrentOneAndTheNewOneSignsIn() {
        openSettings(R.string.settings_security)
        type(R.string.current_password, "wrong horse")
        type(R.string.security_new_password, "battery staple")
        type(R.string.security_new_password_repeat, "battery staple")
        press(R.string.security_password_title)
        waitFor(R.string.error_wrong_password)
        // A mismatch found before sending replaces the server's earlier answer.
        type(R.string.security_new_password_repeat, "!")
        press(R.string.security_password_title)
        waitFor(R.string.password_mismatch)
        // The server's earlier wrong-password message must disappear, leaving only the mismatch.
        waitGone(text(R.string.error_wrong_password))
        compose.onNode(hasSetTextAction() and hasText(text(R.string.security_new_password_repeat))).performTextClearance()
        type(R.string.security_new_password_repeat, "battery staple")
        compose.onNode(hasSetTextAction() and hasText(text(R.string.current_password))).performTextClearance()
        type(R.string.current_password, "correct horse")
        press(R.string.security_password_title)
        waitFor(R.string.security_password_changed)
        press(R.string.nav_me)
        press(R.string.nav_logout)
        // After the change, the old password must fail with invalid credentials.
        signIn("correct horse")
        waitFor(R.string.error_invalid_credentials)
        compose.onNode(hasSetTextAction() and hasText(text(R.string.password))).performTextClearance()
        signIn("battery staple")
        press(R.string.nav_me)
        waitFor(hasText("@ada_l"))
    }

    /**
     * Clears the identifier field before typing, because it may still hold a value from an earlier
     * attempt. The caller clears the password field when needed.
     */
    private fun signIn(password: String) {
        waitFor(hasSetTextAction() and hasText(text(R.string.identifier)))
        compose.onNode(hasSetTextAction() and hasText(text(R.string.identifier))).performTextClearance()
        type(R.string.identifier, "ada_l")
        type(R.string.password, password)
        press(R.string.login_submit)
    }

    @Test
    fun revokingAnotherSessionEndsItsToken() {
        // Adds a second token for Ada, which must be the one revoked. Only one of her tokens is
        // left afterwards.
        val other = server.state.signIn(ada)
        openSettings(R.string.settings_security)
        press(R.string.session_revoke)
        onScreen { other !in server.state.tokens }
        assertEquals(1, server.state.tokens.count { it.value == ada.id })
    }

    @Test
    fun signingOutTheOtherDevicesTakesThePassword() {
        // Adds two extra tokens for Ada. Both must end, and exactly one of hers must remain.
        val others = listOf(server.state.signIn(ada), server.state.signIn(ada))
        openSettings(R.string.settings_security)
        type(R.string.password, "correct horse")
        press(R.string.security_revoke_others)
        waitFor(R.string.security_revoked_others)
        assertTrue(others.none { it in server.state.tokens })
        assertEquals(1, server.state.tokens.count { it.value == ada.id })
    }

    @Test
    fun choosingALanguageShowsTheScreenInIt() {
        openSettings()
        compose.onNode(hasTestTag("language-settings")).tryScrollTo().performClick()
        compose.onNode(hasTestTag("language-tr")).performClick()
        // A Turkish configuration context gives the expected text. The assertNotEquals makes sure
        // it differs from the current one, so the wait cannot pass before the switch.
        val turkish = context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(Locale("tr")) })
        val shown = turkish.getString(R.string.language_current, "Türkçe")
        assertNotEquals(text(R.string.language_current, "Türkçe"), shown)
        waitFor(hasText(shown))
        // L10n.locale reports the chosen language afterwards.
        assertEquals("tr", L10n.locale().language)
    }

    @Test
    fun afterNobodyAnotherAccountCanNeitherMentionNorMessage() {
        val bob = server.state.addUser("bob@example.org", "bob_b", "Bob", "battery staple")
        // Creates a conversation between Ada and Bob beforehand, so Bob can later open it from the
        // messages list.
        server.state.conversation(ada, bob)
        openSettings(R.string.settings_privacy)
        // Several choices share this label. The first press sets message_permission, and after
        // scrolling, the third match, at index 2, is the mention choice.
        val nobody = hasText(text(R.string.privacy_nobody)) and hasClickAction()
        press(nobody)
        onScreen { ada.settings["message_permission"] == JsonPrimitive("nobody") }
        // Waits until the choice is enabled again before scrolling on.
        waitFor(nobody and isEnabled())
        // The mention choices lie below the screen: scrolled to from the page's end.
        compose.onNode(hasText(text(R.string.privacy_no_requests))).performScrollTo()
        compose.onAllNodes(nobody)[2].tryScrollTo().performClick()
        onScreen { ada.settings["mention_permission"] == JsonPrimitive("nobody") }
        // Closes Ada's activity so Bob can be launched in a new one.
        scenario!!.close()
        launch(bob)
        pressIcon(R.string.nav_compose)
        type(R.string.composer_label, "hello @ada_l")
        press(R.string.composer_submit)
        waitFor(R.string.error_mention_permission)
        compose.onNode(hasContentDescription(text(R.string.back))).performClick()
        press(R.string.messages_title)
        waitFor(hasText("Ada"))
        // Searches in the unmerged tree, where the name is a node of its own.
        compose.onNode(hasText("Ada"), useUnmergedTree = true).performClick()
        type(R.string.messages_send, "hello")
        pressIcon(R.string.messages_submit)
        waitFor(R.string.error_message_not_allowed)
        // Neither the mentioning post nor the message was stored.
        assertTrue(server.state.posts.isEmpty() && server.state.conversations.values.single().messages.isEmpty())
    }

    @Test
    fun goingPublicWithAPendingRequestAsksAndLetsItIn() {
        val bob = server.state.addUser("bob@example.org", "bob_b", "Bob", "battery staple")
        openSettings(R.string.settings_privacy)
        press(R.string.privacy_private)
        // Private is saved before the request is added, so the request arrives for a private
        // account.
        onScreen { ada.settings["is_private"] == JsonPrimitive(true) }
        // The request is added on the server while the page is open, so the page is left and
        // reopened to show it.
        server.state.requestFollow(bob, ada)
        compose.onNode(hasContentDescription(text(R.string.back))).performClick()
        press(R.string.settings_privacy)
        waitFor(hasText("Bob (@bob_b)"))
        press(R.string.privacy_private)
        // Going public with a pending request asks for a confirmation, and confirming turns Bob's
        // request into a follow.
        press(R.string.privacy_public_confirm)
        waitFor(R.string.privacy_no_requests)
        assertTrue(bob.id to ada.id in server.state.follows)
        assertEquals(JsonPrimitive(false), ada.settings["is_private"])
    }

    @Test
    fun aNotificationPreferenceIsSaved() {
        openSettings(R.string.settings_notifications)
        // One press must store notify_like as false.
        press(R.string.notify_like)
        waitFor(R.string.settings_saved)
        assertEquals(JsonPrimitive(false), ada.settings["notify_like"])
    }

    @Test
    fun unblockingFromTheList() {
        val bob = server.state.addUser("bob@example.org", "bob_b", "Bob", "battery staple")
        synchronized(server.state) { ada.blocked += bob.id }
        openSettings(R.string.blocks_nav)
        press(R.string.unblock)
        waitFor(R.string.blocks_empty)
        assertTrue(ada.blocked.isEmpty())
    }

    @Test
    fun deletingTheAccountSignsOut() {
        openSettings()
        type(R.string.delete_password, "correct horse")
        press(R.string.delete_submit)
        waitFor(hasSetTextAction() and hasText(text(R.string.identifier)))
        assertFalse(ada.id in server.state.users)
        // Deletion also leaves no session in the keystore store.
        assertNull(KeystoreSessionStore(context).load())
    }
}
