package com.elnelor.social

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elnelor.social.call.CallPhase
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.data.PostAuthor
import com.elnelor.social.data.SessionStore
import com.elnelor.social.data.newApiClient
import com.elnelor.social.stubs.AndroidKeyStoreStandIn
import com.elnelor.social.stubs.StandInServer
import com.elnelor.social.stubs.User
import com.elnelor.social.stubs.callJson
import com.elnelor.social.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Calls against the stand-in server: CallCenter as AppViewModel builds it (its MessagingCenter on the live socket,
 * the inert NoCallPlatform, since the WebRTC natives don't load here), and the call overlay through MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer()
    private val me = server.state.addUser("me@example.com", "me_me", "Me", "password1")
    private val ada = server.state.addUser("ada@example.com", "ada", "Ada", "password1")
    private val apps = mutableListOf<AppViewModel>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("elnelor.api.url", server.start())
    }

    @After
    fun stop() {
        scenario?.close()
        apps.forEach { it.calls.close(); it.messaging.close() }
        server.close()
        System.clearProperty("elnelor.api.url")
    }

    /** A signed-in app for [user] with its live socket open, as the signed-in screen starts it. */
    private fun signedIn(user: User): AppViewModel {
        val token = server.state.signIn(user)
        val store = object : SessionStore {
            override fun load() = token
            override fun save(token: String) {}
            override fun clear() {}
        }
        return AppViewModel(store, newClient = { newApiClient(context, it) }).also {
            apps += it
            it.messaging.start()
            eventually { it.messaging.connected }
        }
    }

    private fun eventually(done: () -> Boolean) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (synchronized(server.state) { done() }) return
            Thread.sleep(100)
        }
        throw AssertionError("condition not met")
    }

    private fun incoming(app: AppViewModel) = server.state.startCall(ada, me, video = false).also { call ->
        eventually { app.calls.phase == CallPhase.INCOMING && call.state == "ringing" }
    }

    @Test
    fun anIncomingCallRingsAndIsAnswered() {
        val app = signedIn(me)
        val call = incoming(app)
        app.calls.accept()
        eventually { call.answered }
        // Past the answer the media engine starts; NoCallPlatform has none, so the call ends as a media error.
        eventually { call.state == "ended" && app.calls.phase == CallPhase.ENDED }
        assertEquals("media_error", call.endReason)
    }

    @Test
    fun declineEndsTheCallForTheCaller() {
        val app = signedIn(me)
        val call = incoming(app)
        app.calls.hangUp()
        eventually { call.state == "ended" }
        assertEquals("declined", call.endReason)
        assertEquals("declined", app.calls.endReason)
    }

    @Test
    fun aPlacedCallRingsThePeerAndHangingUpEndsItThere() {
        val caller = signedIn(ada)
        val callee = signedIn(me)
        caller.calls.place(server.state.conversation(ada, me).id, PostAuthor(me.username, me.displayName), video = true)
        eventually { caller.calls.phase == CallPhase.RINGING && callee.calls.phase == CallPhase.INCOMING }
        val call = server.state.calls.values.single()
        assertTrue(call.video && callee.calls.call!!.isVideo)
        assertEquals(ada.username, callee.calls.call!!.peer.username)
        caller.calls.hangUp()
        eventually { callee.calls.phase == CallPhase.ENDED }
        assertEquals("cancelled", callee.calls.endReason)
        assertEquals("cancelled", call.endReason)
    }

    @Test
    fun aSignalFromThePeerArrivesOverTheLiveSocket() {
        val app = signedIn(me)
        val call = incoming(app)
        val token = server.state.signIn(ada)
        runBlocking { newApiClient(context) { token }.sendCallSignal(call.id, "media", """{"camera":false}""") }
        eventually { !app.calls.peerCameraOn }
    }

    @Test
    fun anUpdateNotNewerThanTheHeldCallIsIgnored() {
        val app = signedIn(me)
        val call = incoming(app)
        val stale = buildJsonObject {
            server.state.callJson(call, me).forEach { (key, value) -> put(key, value) }
            put("version", 1)
            put("state", "ended")
            put("end_reason", "declined")
        }
        server.push(me.id, buildJsonObject { put("type", "call"); put("call", stale) }.toString())
        server.state.endCall(call, "cancelled")
        eventually { app.calls.phase == CallPhase.ENDED }
        assertEquals("cancelled", app.calls.endReason)
    }

    private fun waitFor(matcher: SemanticsMatcher) = try {
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        throw e
    }

    /** Like [eventually], with the activity's frames running. */
    private fun onScreen(done: () -> Boolean) = compose.waitUntil(30_000) { synchronized(server.state) { done() } }

    @Test
    fun theRelayOnlySwitchInPrivacySettingsIsKept() {
        KeystoreSessionStore(context).save(server.state.signIn(me))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        for (label in listOf(R.string.nav_me, R.string.account_title, R.string.settings_privacy)) {
            waitFor(hasText(context.getString(label)) and hasClickAction())
            compose.onNode(hasText(context.getString(label)) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
        }
        // The switch beside the label (the other toggles of the page carry their own text).
        val relay = isToggleable() and hasAnySibling(hasText(context.getString(R.string.call_relay_only))) and
            !SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        waitFor(relay)
        compose.onNode(relay).performScrollTo().performClick()
        onScreen { context.getSharedPreferences("calls", 0).getBoolean("relay_only", false) }
    }
}
