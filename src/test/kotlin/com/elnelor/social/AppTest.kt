package com.elnelor.social

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.stubs.AndroidKeyStoreStandIn
import com.elnelor.social.stubs.StandInServer
import com.elnelor.social.stubs.User
import com.elnelor.social.ui.AppViewModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** What the app's tests share: MainActivity under Robolectric against the stand-in server, and the ways to drive it. */
abstract class AppTest {
    /**
     * Each test gets a new instance, so the rule, the server and its state are never shared
     * between tests.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected val server = StandInServer()
    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        // Installed before any launch, since launch saves the session through
        // KeystoreSessionStore.
        AndroidKeyStoreStandIn.install()
        // The app finds the server through this property, so it must be set before launch and
        // cleared after each test.
        System.setProperty("elnelor.api.url", server.start())
    }

    @After
    fun stopServer() {
        // The activity closes first, while the server still answers. The scenario stays null in
        // tests that never launch.
        scenario?.close()
        server.close()
        System.clearProperty("elnelor.api.url")
    }

    /** Starts the app, signed in as [user] when one is given. */
    protected fun launch(user: User? = null) {
        // The session is stored before the activity starts, so it opens already signed in.
        user?.let { KeystoreSessionStore(context).save(server.state.signIn(it)) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The launched app's own view model. */
    protected fun shown(): AppViewModel {
        var app: AppViewModel? = null
        // onActivity runs the block before returning, so app is set when it is read below. The
        // provider gives the instance the activity's screens hold, not a fresh one.
        scenario!!.onActivity { app = ViewModelProvider(it)[AppViewModel::class.java] }
        return app!!
    }

    protected fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    /**
     * On a timeout the whole semantics tree is printed before rethrowing, so the log shows what
     * was on screen.
     */
    protected fun waitFor(matcher: SemanticsMatcher, timeout: Long = 15_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }

    /** Shown text, not what a field holds. */
    protected fun waitFor(text: String) = waitFor(hasText(text) and !hasSetTextAction())

    /** Clicks the first clickable node that matches once it is enabled, scrolled on screen first. */
    protected fun press(matcher: SemanticsMatcher) {
        // Requiring enabled waits out buttons disabled while a request runs. Excluding fields
        // keeps a field holding the same text from being clicked.
        val button = hasClickAction() and isEnabled() and !hasSetTextAction() and matcher
        waitFor(button)
        // When several nodes match, the first in tree order is clicked.
        compose.onAllNodes(button)[0].tryScrollTo().performClick()
    }

    protected fun press(label: Int, vararg args: Any) = press(hasText(text(label, *args)))

    /** Clicks the icon button described by [label]. */
    protected fun pressIcon(label: Int) = press(hasContentDescription(text(label)))

    /** Waits until no node shows [text]. */
    protected fun waitGone(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Types into the field labelled [label]. */
    protected fun type(label: Int, value: String) {
        val field = hasSetTextAction() and hasText(text(label))
        waitFor(field)
        compose.onAllNodes(field)[0].tryScrollTo().performTextInput(value)
    }

    /** Polls what the app does off the screen (services, sockets, the server) until [done]. */
    protected fun eventually(done: () -> Boolean) {
        // 150 rounds of 100 ms is about 15 s, the same as the compose waits.
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            // The condition runs under the lock the tests take on server.state, so it reads the
            // server's maps in one consistent state.
            if (synchronized(server.state) { done() }) return
            Thread.sleep(100)
        }
        throw AssertionError("condition not met")
    }

    /**
     * Like [eventually], with the activity's frames running too: compose.waitUntil alone runs neither the main looper
     * (where the app's coroutines resume) nor the effects, so a condition off the screen is only met by chance.
     */
    protected fun onScreen(done: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); synchronized(server.state) { done() } }

    /** Brings a node of a scrolling screen into view, where a click lands. */
    protected fun SemanticsNodeInteraction.tryScrollTo() = apply { runCatching { performScrollTo() } }
}
