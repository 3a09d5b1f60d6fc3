package com.elnelor.social

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.stubs.AndroidKeyStoreStandIn
import com.elnelor.social.stubs.StandInServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app from its start: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = StandInServer()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("elnelor.api.url", server.start())
    }

    @After
    fun stop() {
        scenario?.close()
        server.close()
        System.clearProperty("elnelor.api.url")
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun text(id: Int) = context.getString(id)

    private fun waitFor(matcher: SemanticsMatcher) = try {
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        throw e
    }

    private fun waitFor(text: String) = waitFor(hasText(text))

    private fun type(label: Int, value: String) =
        compose.onNode(hasSetTextAction() and hasText(text(label))).performTextInput(value)

    private fun press(label: Int) {
        val button = hasClickAction() and hasText(text(label))
        waitFor(button)
        compose.onNode(button).tryScrollTo().performClick()
    }

    /** Brings a node of a scrolling form on screen, where a click lands. */
    private fun SemanticsNodeInteraction.tryScrollTo() = apply { runCatching { performScrollTo() } }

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
        waitFor(text(R.string.error_username_consent))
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
        compose.onNode(hasSetTextAction() and hasText(text(R.string.identifier))).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(text(R.string.password))).performTextClearance()
        signIn("ada@example.org", "correct horse")
        waitSignedIn("ada_l")
    }

    @Test
    fun aStoredTokenRestoresTheSession() {
        val user = server.state.addUser("ada@example.org", "ada_l", "Ada", "correct horse", null)
        KeystoreSessionStore(context).save(server.state.signIn(user))
        launch()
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
        KeystoreSessionStore(context).save(server.state.signIn(user))
        val port = server.port
        server.close()
        launch()
        press(R.string.retry)
        waitFor(hasClickAction() and hasText(text(R.string.retry)))
        StandInServer(server.state).use { back ->
            back.start(port)
            press(R.string.retry)
            waitSignedIn("ada_l")
        }
    }
}
