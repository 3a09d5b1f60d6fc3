/*
 * Covers the signed-out start of MainActivity: registration, sign-in by username or by email,
 * restoring a stored session, password reset, and retrying while the server is unreachable. signIn
 * fills the sign-in form once it shows. waitSignedIn proves the session by opening the own profile
 * and waiting for the handle. Each test checks its result through the UI rather than through
 * server.state.
 */
package com.elnelor.social

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.semantics.SemanticsProperties
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.stubs.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app from its start: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    private fun signIn(identifier: String, password: String) {
        waitFor(hasSetTextAction() and hasText(text(R.string.identifier)))
        type(R.string.identifier, identifier)
        type(R.string.password, password)
        press(R.string.login_submit)
    }

    /** Signed in: the bottom bar shows, and the own profile names the account. */
    private fun waitSignedIn(username: String) {
        press(R.string.nav_me)
        waitFor("@$username")
    }

    @Test
    fun registerLandsSignedInAndSignOutReturnsToSignIn() {
        launch()
        press(R.string.nav_register)
        type(R.string.email, "ada@example.org")
        type(R.string.username, "ada_l")
        type(R.string.display_name, "Ada")
        type(R.string.password, "correct horse")
        type(R.string.password_repeat, "correct horse")
        press(R.string.register_submit)
        // The first submit is refused with error_username_consent until the consent box is ticked.
        waitFor(text(R.string.error_username_consent))
        // The box is found as a node with a toggleable state and the consent label, then scrolled
        // into view and ticked.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState) and hasText(text(R.string.ui_1_s_kalici_kullanici_adi_5285fb)))
            .tryScrollTo().performClick()
        press(R.string.register_submit)
        waitSignedIn("ada_l")
        press(R.string.nav_logout)
        waitFor(hasSetTextAction() and hasText(text(R.string.identifier)))
    }

    @Test
    fun wrongPasswordShowsTheErrorAndTheRightOneSignsIn() {
        server.state.addUser("ada@example.org", "ada_l", "Ada", "correct horse", null)
        launch()
        signIn("ada_l", "wrong horse")
        waitFor(text(R.string.error_invalid_credentials))
        // Both fields are cleared so the next signIn types into empty fields. The second attempt
        // uses the email as the identifier.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.identifier))).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(text(R.string.password))).performTextClearance()
        signIn("ada@example.org", "correct horse")
        waitSignedIn("ada_l")
    }

    @Test
    fun aStoredTokenRestoresTheSession() {
        val user = server.state.addUser("ada@example.org", "ada_l", "Ada", "correct horse", null)
        // No form is filled here: the session comes from launching with the user.
        launch(user)
        waitSignedIn("ada_l")
    }

    @Test
    fun forgotPasswordShowsItsConfirmation() {
        launch()
        press(R.string.forgot_link)
        type(R.string.email, "ada@example.org")
        press(R.string.forgot_submit)
        waitFor(text(R.string.forgot_sent))
    }

    @Test
    fun offlineRetriesUntilTheServerAnswers() {
        val user = server.state.addUser("ada@example.org", "ada_l", "Ada", "correct horse", null)
        // Saves a token so that the app tries to restore the session at start, which fails while
        // the server is closed.
        KeystoreSessionStore(context).save(server.state.signIn(user))
        // Keeps the port so the new server listens where the app already sends its requests.
        val port = server.port
        server.close()
        launch()
        press(R.string.retry)
        // While still offline, the retry fails and the retry button comes back.
        waitFor(hasClickAction() and hasText(text(R.string.retry)))
        // Starts a new server on the same state and port, and only then does retry sign in. use
        // closes this server when the block ends.
        StandInServer(server.state).use { back ->
            back.start(port)
            press(R.string.retry)
            waitSignedIn("ada_l")
        }
    }
}
