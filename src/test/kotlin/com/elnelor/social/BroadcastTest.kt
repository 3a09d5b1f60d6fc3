/*
 * Drives the live screens through MainActivity against the in-process server from AppTest, both as
 * a broadcaster going live and as a watcher of a seeded stream. Each test seeds or reads server
 * state and acts through the UI. It then waits with onScreen for the server-side stream,
 * broadcast, grant or mute state to change. Reads and writes of server.state are done inside
 * synchronized(server.state), the same lock AppTest's polling takes.
 */
package com.elnelor.social

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.lifecycle.Lifecycle
import com.elnelor.social.live.LiveEngineListener
import com.elnelor.social.live.LiveKitEngine
import com.elnelor.social.stubs.Broadcast
import com.elnelor.social.stubs.GiftTx
import com.elnelor.social.stubs.RoomGrant
import com.elnelor.social.stubs.StoredStream
import com.elnelor.social.stubs.StreamMsg
import com.elnelor.social.stubs.endStream
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Going live and watching, with the LiveKit stand-in (stubs/LiveKitStandIn.kt) as the media engine. */
@RunWith(RobolectricTestRunner::class)
class BroadcastTest : AppTest() {
    /**
     * Both accounts exist in the server state before any launch; tests sign in as me and use bob
     * as the other party.
     */
    private val me = server.state.addUser("me@example.com", "me_me", "Me", "password1")
    private val bob = server.state.addUser("bob@example.com", "bob", "Bob", "password1")

    /** Waits for the server to see [done], idling the app meanwhile so its coroutines run (AppTest.eventually only runs the main looper). */

    private fun goLive() {
        // Camera and microphone permissions are granted before launch, so the live screen's
        // permission checks pass.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        launch(me)
        // The live entry is an icon button, so it is found by its content description.
        press(hasContentDescription(text(R.string.live_entry)))
        press(R.string.live_start_entry)
    }

    @Test
    fun goingLiveReachesLiveWithHeartbeatsAndEndingItEndsTheStream() {
        goLive()
        type(R.string.live_field_title, "Evening")
        press(R.string.live_start)
        waitFor(text(R.string.live_badge))
        // Going live must have created exactly one stream; single() fails otherwise.
        val stream = synchronized(server.state) { server.state.streams.values.single() }
        // At least two heartbeats show the broadcast keeps reporting while live, not just once at
        // start.
        onScreen { stream.state == "live" && server.state.broadcasts.getValue(stream.id).heartbeats >= 2 }
        // A gift record is added directly to server state; the summary text waited for below is
        // built from this record's values.
        synchronized(server.state) { server.state.giftTxs += GiftTx("g1", stream.id, 1, me.id, bob.id, "star", "Star", 2, 100) }
        press(R.string.gift_summary_chip)
        waitFor("Star × 2 · 100")
        press(R.string.live_end)
        // The second press targets the button inside the confirmation dialog, which carries the
        // same label as the first.
        press(hasText(text(R.string.live_end)) and hasAnyAncestor(isDialog()))
        waitFor(text(R.string.live_ended))
        onScreen { stream.state == "ended" }
    }

    @Test
    fun goingLiveWhileTheAppIsStoppedPausesTheBroadcastUntilItIsStartedAgain() {
        goLive()
        type(R.string.live_field_title, "Evening")
        // The press and the move to CREATED happen under the server-state lock, so any server
        // handling that takes the same lock waits until the activity is already stopped.
        synchronized(server.state) {
            press(R.string.live_start)
            scenario!!.moveToState(Lifecycle.State.CREATED)
        }
        // On air from the background, the publisher leaves the room at once.
        onScreen { server.state.streams.values.singleOrNull()?.state == "reconnecting" }
        // Starting again must bring the broadcast back to the live badge.
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitFor(text(R.string.live_badge))
    }

    @Test
    fun theBroadcasterMutesAWatcherFromTheChatLine() {
        goLive()
        type(R.string.live_field_title, "Evening")
        press(R.string.live_start)
        waitFor(text(R.string.live_badge))
        // The chat message is appended to the live stream's messages, so it shows as a line the
        // broadcaster can press.
        val stream = synchronized(server.state) { server.state.streams.values.single().also { it.messages += StreamMsg("m1", 1, bob.id, "hi from Bob", "c1") } }
        press(hasText("hi from Bob"))
        press(R.string.live_chat_mute)
        // The mute is checked on the server's stream, not on screen.
        onScreen { bob.id in stream.muted }
    }

    @Test
    fun aStreamLeftOverIsOfferedForEnding() {
        val old = StoredStream("s0", me.id, "Earlier")
        // A stream of me's, with a broadcast in another session, is left before the app starts, so
        // going live finds it first.
        synchronized(server.state) { server.state.streams[old.id] = old; server.state.broadcasts[old.id] = Broadcast("r0", "elsewhere") }
        goLive()
        waitFor(text(R.string.live_existing))
        // Ending it from the offer must end that older stream on the server.
        press(R.string.live_end)
        onScreen { old.state == "ended" }
    }

    @Test
    fun aWatcherConnectsAndSeesTheStreamEnd() {
        val stream = StoredStream("s1", bob.id, "Bob's evening")
        // The broadcast is marked published, so the watcher joins a stream already on air.
        synchronized(server.state) { server.state.streams[stream.id] = stream; server.state.broadcasts[stream.id] = Broadcast("r1", "bob's session").apply { published = true } }
        launch(me)
        press(hasContentDescription(text(R.string.live_entry)))
        press(hasText("Bob's evening"))
        // The watcher counts as connected once the server holds a room grant for me with an open
        // socket.
        onScreen { server.state.roomGrants.values.any { it.userId == me.id && it.socket != null } }
        // Ending the stream on the server side must reach the watcher's screen as the ended text.
        synchronized(server.state) { server.state.endStream(stream, "broadcaster_ended") }
        waitFor(text(R.string.live_ended))
    }

    @Test
    fun theBroadcastersCameraOffShowsOnTheWatchersScreenUntilItIsOnAgain() {
        synchronized(server.state) {
            server.state.streams["s1"] = StoredStream("s1", bob.id, "Bob's evening")
            server.state.broadcasts["s1"] = Broadcast("r1", "bob's session")
            // bob's publisher grant is seeded under the token the engine below presents.
            server.state.roomGrants["bobs-token"] = RoomGrant("s1", bob.id, publisher = true)
        }
        // Bob's engine goes on air with the camera off, as his broadcast screen's does.
        val bobs = LiveKitEngine(context, viewer = false).apply { startPreview(front = true) }
        // The engine goes on air with the microphone and camera both off, at the server's LiveKit
        // path on its port.
        runBlocking { bobs.goOnAir("wss://127.0.0.1:${server.port}/api/v1/livekit", "bobs-token", microphone = false, camera = false, object : LiveEngineListener {}) }
        launch(me)
        press(hasContentDescription(text(R.string.live_entry)))
        press(hasText("Bob's evening"))
        waitFor(text(R.string.live_peer_camera_off))
        // Turning bob's camera on must clear the notice on the watcher's screen.
        bobs.setCamera(true)
        waitGone(text(R.string.live_peer_camera_off))
        // The engine is released at the end of the test.
        bobs.release()
    }
}
