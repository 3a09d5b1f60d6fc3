/*
 * Runs voice and video calls end to end under Robolectric, with the WebRTC classes replaced by the
 * listed shadows. One side is the app launched in MainActivity, and the other is a second
 * AppViewModel built by signedIn with its own token. That second model runs on AndroidCallPlatform
 * when media must flow and on NoCallPlatform otherwise. The two sides meet only through `server`,
 * so each test drives one side and polls the other with onScreen or eventually until the expected
 * CallPhase arrives. Every app made by signedIn is closed after its test, and several tests hold
 * the lock on server.state to fix the order of events that would otherwise race.
 */
package com.elnelor.social

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.elnelor.social.call.AndroidCallPlatform
import com.elnelor.social.call.CallPhase
import com.elnelor.social.call.CallPlatform
import com.elnelor.social.call.NoCallPlatform
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.data.PostAuthor
import com.elnelor.social.data.SessionStore
import com.elnelor.social.data.newApiClient
import com.elnelor.social.stubs.ShadowCamera2Enumerator
import com.elnelor.social.stubs.ShadowMediaStreamTrack
import com.elnelor.social.stubs.ShadowPeerConnection
import com.elnelor.social.stubs.ShadowPeerConnectionFactory
import com.elnelor.social.stubs.ShadowPeerConnectionFactoryBuilder
import com.elnelor.social.stubs.ShadowSurfaceTextureHelper
import com.elnelor.social.stubs.ShadowSurfaceViewRenderer
import com.elnelor.social.stubs.User
import com.elnelor.social.stubs.callJson
import com.elnelor.social.ui.AppViewModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.webrtc.AudioTrack
import org.webrtc.SessionDescription

/**
 * Calls against the stand-in server, with WebRtcMedia on the stand-in engine (stubs/WebRtcStandIn.kt): the app under
 * MainActivity on one side, and on the other a second signed-in AppViewModel, with the Android call platform where the
 * call needs media, else the inert NoCallPlatform.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["org.webrtc"],
    shadows = [ShadowSurfaceViewRenderer::class, ShadowSurfaceTextureHelper::class, ShadowCamera2Enumerator::class,
        ShadowPeerConnectionFactory::class, ShadowPeerConnectionFactoryBuilder::class, ShadowMediaStreamTrack::class, ShadowPeerConnection::class],
)
class CallsTest : AppTest() {
    /**
     * The users and their conversation are created per test instance, before setUp runs, so every
     * test starts with me and ada able to call each other.
     */
    private val me = server.state.addUser("me@example.com", "me_me", "Me", "password1")
    private val ada = server.state.addUser("ada@example.com", "ada", "Ada", "password1")
    /**
     * conversation.id is what placeTo passes as the call's conversation, whichever user is being
     * called.
     */
    private val conversation = server.state.conversation(ada, me)
    /**
     * Filled by signedIn and drained by closeApps, so no socket or call outlives its test.
     */
    private val apps = mutableListOf<AppViewModel>()

    @Before
    fun setUp() {
        // The shadow keeps its recorded peer connections statically, so without this the single
        // lookup in the relay test could see connections left by earlier tests.
        ShadowPeerConnection.connections.clear()
        // Granted up front so the microphone and camera permission checks pass without any prompt
        // when a call starts.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun closeApps() {
        // Closes calls before messaging for every extra app, including apps whose call already
        // ended.
        apps.forEach { it.calls.close(); it.messaging.close() }
    }

    /** A second app signed in as [user], with its live socket open as the signed-in screen starts it. */
    private fun signedIn(user: User, platform: CallPlatform = NoCallPlatform): AppViewModel {
        // The server issues the token directly, so no sign-in screens are involved; the store
        // always hands it back and ignores saves and clears, so the device keystore is never
        // touched.
        val token = server.state.signIn(user)
        val store = object : SessionStore {
            override fun load() = token
            override fun save(token: String) {}
            override fun clear() {}
        }
        // newApiClient receives the store's token supplier as it, so every request from this app
        // carries the token above.
        return AppViewModel(store, platform, newClient = { newApiClient(context, it) }).also {
            apps += it
            it.messaging.start()
            // Waits for the live socket because call invites reach the app through it, and placing
            // or receiving a call before it connects would race.
            eventually { it.messaging.connected }
        }
    }

    /**
     * Call controls are icon buttons, so they are found by content description rather than by
     * visible text.
     */
    private fun action(label: Int) = hasContentDescription(text(label))

    /**
     * The conversation is always the one between me and ada; user only fills in the peer shown on
     * the placing side.
     */
    private fun placeTo(user: User, from: AppViewModel, video: Boolean) =
        from.calls.place(conversation.id, PostAuthor(user.username, user.displayName), video)

    @Test
    fun aCallPlacedFromTheChatIsAnsweredAndHangingUpEndsItOnBothSides() {
        // ada must answer with a working engine, so she gets AndroidCallPlatform, while me runs
        // through MainActivity.
        val peer = signedIn(ada, AndroidCallPlatform(context))
        launch(me)
        press(R.string.messages_title)
        press(hasText("Ada"))
        press(action(R.string.call_audio))
        // The invite travels over ada's live socket, so her phase has to be polled.
        onScreen { peer.calls.phase == CallPhase.INCOMING }
        peer.calls.accept()
        // Both engines negotiate through the server's signals until both sides are connected.
        onScreen {
            // The server's record must agree as well, so a call that only looks active locally
            // does not pass.
            shown().calls.phase == CallPhase.ACTIVE && peer.calls.phase == CallPhase.ACTIVE &&
                server.state.calls.values.single().state == "connected"
        }
        // The direct-path label shows the two engines connected without the relay.
        waitFor(text(R.string.call_path_direct))
        press(action(R.string.call_end))
        onScreen { peer.calls.phase == CallPhase.ENDED }
        // The peer's end reason arrives through the server, which proves the hang-up crossed to
        // the other side.
        assertEquals("hangup", peer.calls.endReason)
        assertEquals(CallPhase.ENDED, shown().calls.phase)
    }

    @Test
    fun anIncomingCallShowsOverTheAppAndDecliningEndsItForTheCaller() {
        val caller = signedIn(ada)
        launch(me)
        // Opening the profile tab only serves to reach a signed-in screen where the socket has
        // been started.
        press(R.string.nav_me)
        waitFor("@${me.username}")
        // Waits until the server counts me's socket as live, since an invite sent before that
        // could reach nobody.
        onScreen { server.state.live.any { it.userId == me.id } && shown().messaging.connected }
        placeTo(me, caller, video = false)
        // The decline button is pressed on screen, where the incoming call shows over whichever
        // tab is open.
        press(action(R.string.call_decline))
        onScreen { caller.calls.phase == CallPhase.ENDED }
        assertEquals("declined", caller.calls.endReason)
    }

    @Test
    fun aCallLinkWithAnswerAnswersOverTheRelayAndTheControlsReachThePeer() {
        // Set on a throwaway instance, so the setting has to persist beyond it for both the
        // caller's platform and the launched app to use the relay only.
        AndroidCallPlatform(context).relayOnly = true
        val caller = signedIn(ada, AndroidCallPlatform(context))
        placeTo(me, caller, video = true)
        // The phase is INVITING rather than RINGING because no app signed in as me is connected
        // yet.
        eventually { caller.calls.phase == CallPhase.INVITING }
        val call = server.state.calls.values.single()
        // Saving a token makes the launched activity start signed in as me, with no login screen
        // before the link is handled.
        KeystoreSessionStore(context).save(server.state.signIn(me))
        // A view intent carries the call id and the answer flag, and the assertions below show
        // that MainActivity answers from it directly.
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse("elnelor-notice://call/${call.id}?answer=1"), context, MainActivity::class.java))
        onScreen { caller.calls.phase == CallPhase.ACTIVE && shown().calls.phase == CallPhase.ACTIVE }
        waitFor(text(R.string.call_path_relay))
        // Each pair is a control's label before and after one press: mute turns into unmute,
        // speaker off into speaker on, and camera off into camera on.
        for ((from, to) in listOf(R.string.call_mute to R.string.call_unmute, R.string.call_speaker_off to R.string.call_speaker_on, R.string.call_camera_off to R.string.call_camera_on)) {
            press(action(from))
            waitFor(action(to))
        }
        // The camera is told to the peer; the muted microphone is the answering side's track, disabled in the engine.
        onScreen { !caller.calls.peerCameraOn }
        // The answering engine is the one whose remote description is the caller's offer.
        val answering = ShadowPeerConnection.connections.single { it.remote?.type == SessionDescription.Type.OFFER }
        // on is the shadow's enabled flag for the audio track, which must be false after mute.
        assertFalse(Shadow.extract<ShadowMediaStreamTrack>(answering.tracks.single { it is AudioTrack }).on)
    }

    @Test
    fun placingACallRingsThePeerAndCancellingEndsItThere() {
        val caller = signedIn(ada)
        val callee = signedIn(me)
        placeTo(me, caller, video = true)
        // Waits for both sides to reach their ringing phases at the same time.
        eventually { caller.calls.phase == CallPhase.RINGING && callee.calls.phase == CallPhase.INCOMING }
        val call = server.state.calls.values.single()
        // The video flag set when placing survives both in the server's record and in the callee's
        // copy of the call.
        assertTrue(call.video && callee.calls.call!!.isVideo)
        assertEquals(ada.username, callee.calls.call!!.peer.username)
        // Hanging up before an answer counts as a cancellation, both for the callee and in the
        // server record.
        caller.calls.hangUp()
        eventually { callee.calls.phase == CallPhase.ENDED }
        assertEquals("cancelled", callee.calls.endReason)
        assertEquals("cancelled", call.endReason)
    }

    @Test
    fun anInviteThatCameWhilePlacingIsShownWhenPlacingFails() {
        val app = signedIn(me)
        // The server is held, so the peer's invite reaches the app before the placement, which it then refuses.
        synchronized(server.state) {
            // While the lock is held, both the placement and the peer's call wait, so their order
            // at the server is decided here.
            placeTo(ada, app, video = false)
            server.state.startCall(ada, me, video = false)
            // The pause and the main-looper idle let the app queue its work while the server is
            // still held.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The failed placement must not wipe out the invite that arrived in the meantime.
        eventually { app.calls.phase == CallPhase.INCOMING }
    }

    @Test
    fun placingAgainWhileACancelledPlacementIsUnansweredLeavesTheCancellationShown() {
        val app = signedIn(me)
        // Holding the lock queues place, hang up and place again, so the server receives them back
        // to back.
        synchronized(server.state) {
            placeTo(ada, app, video = false)
            app.calls.hangUp()
            placeTo(ada, app, video = false)
            Thread.sleep(300)
        }
        // singleOrNull matches only when exactly one call exists, so the second placement must not
        // have created another call.
        eventually { server.state.calls.values.singleOrNull()?.state == "ended" }
        // The extra pause lets any late reply to the second placement arrive before the phase is
        // checked.
        Thread.sleep(300)
        eventually { app.calls.phase == CallPhase.ENDED }
        // The app keeps showing the cancellation instead of switching to the second placement.
        assertEquals("cancelled", app.calls.endReason)
    }

    @Test
    fun anEngineThatFailsToStartEndsTheAnsweredCallAsAMediaError() {
        val app = signedIn(me)
        // startCall on the server makes ada call me without needing a second app.
        val call = server.state.startCall(ada, me, video = false)
        eventually { app.calls.phase == CallPhase.INCOMING && call.state == "ringing" }
        // Accepting needs an engine from the platform before any media can start.
        app.calls.accept()
        // NoCallPlatform has no engine to give.
        eventually { call.state == "ended" && app.calls.phase == CallPhase.ENDED }
        // The server records the failure that me's app reports as media_error.
        assertEquals("media_error", call.endReason)
    }

    @Test
    fun anUpdateNotNewerThanTheHeldCallIsIgnored() {
        val app = signedIn(me)
        val call = server.state.startCall(ada, me, video = false)
        eventually { app.calls.phase == CallPhase.INCOMING && call.state == "ringing" }
        // Copies the server's own JSON for the call as me sees it, then overrides version, state
        // and end reason, so only those fields differ from a real update.
        val stale = buildJsonObject {
            server.state.callJson(call, me).forEach { (key, value) -> put(key, value) }
            // Version 1 is taken to be no newer than the call the app already holds, so the app
            // must drop this update.
            put("version", 1)
            put("state", "ended")
            put("end_reason", "declined")
        }
        // Pushed straight into me's socket, which bypasses the server's call state, so that state
        // stays ringing.
        server.push(me.id, buildJsonObject { put("type", "call"); put("call", stale) }.toString())
        // This is the real end; had the stale push been applied, the reason read below would be
        // declined.
        server.state.endCall(call, "cancelled")
        eventually { app.calls.phase == CallPhase.ENDED }
        assertEquals("cancelled", app.calls.endReason)
    }

    @Test
    fun theRelayOnlySwitchInPrivacySettingsIsKept() {
        launch(me)
        // Presses each title in turn: the profile tab, then account, then privacy settings.
        for (label in listOf(R.string.nav_me, R.string.account_title, R.string.settings_privacy)) press(label)
        // The switch beside the label (the other toggles of the page carry their own text).
        val relay = isToggleable() and hasAnySibling(hasText(text(R.string.call_relay_only))) and
            // Excluding nodes that carry their own text leaves only the bare switch next to the
            // relay label.
            !SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        waitFor(relay)
        // Scrolls first, since the switch may lie below the visible part of the page.
        compose.onNode(relay).performScrollTo().performClick()
        // The choice is stored in the calls shared preferences under relay_only, which defaults to
        // false.
        onScreen { context.getSharedPreferences("calls", 0).getBoolean("relay_only", false) }
    }
}
