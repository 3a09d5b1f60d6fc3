/*
 * Exercises live watching, its chat and gifts, and the coin wallet through MainActivity, signed in
 * as me and watching bob's stream s1, which the tests add to server.state before launch. Helpers
 * open the watch, type chat lines, pick the gift sheet's send button and open the wallet. rendered
 * checks the activity's view tree for a LiveKit TextureViewRenderer. Lifecycle tests stop and
 * resume the activity and read server.state.roomGrants to see whether a room socket is bound.
 * Server state is read and changed inside synchronized(server.state), and one test holds that lock
 * to keep a request waiting while the activity stops.
 */
package com.elnelor.social

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import com.elnelor.social.data.newApiClient
import com.elnelor.social.live.LiveChat
import com.elnelor.social.stubs.Broadcast
import com.elnelor.social.stubs.CatalogGift
import com.elnelor.social.stubs.StoredStream
import com.elnelor.social.stubs.StreamMsg
import io.livekit.android.renderer.TextureViewRenderer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Live streams, their chat and gifts, and the wallet from the start: MainActivity against the stand-in, as a watcher of Bob's stream. */
@RunWith(RobolectricTestRunner::class)
class LiveTest : AppTest() {
    /**
     * me is the watcher and bob the broadcaster, both created per test instance.
     */
    private val me = server.state.addUser("me@example.com", "me_me", "Me", "password1")
    private val bob = server.state.addUser("bob@example.com", "bob", "Bob", "password1")

    private fun watchBob() {
        // Puts one stream, s1, on air, so the live list has a single entry with this title.
        server.state.streams["s1"] = StoredStream("s1", bob.id, "Bob's evening")
        launch(me)
        // Opens the live list from its icon, then the stream by its title.
        press(hasContentDescription(text(R.string.live_entry)))
        press(hasText("Bob's evening"))
    }

    private fun say(message: String) {
        // Waits for the chat field, which exists only once the watch has loaded.
        waitFor(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput(message)
        press(R.string.live_chat_send)
    }

    /** The gift sheet's send, not the chat's beside the message field. */
    private fun pressGiftSend() = press(hasText(text(R.string.gift_confirm_send)) and !hasAnySibling(hasSetTextAction()))

    private fun openWallet() {
        press(R.string.nav_me)
        press(R.string.account_title)
        press(R.string.wallet_nav)
    }

    /**
     * Walks the view tree depth first and returns true if this view or any descendant is a
     * TextureViewRenderer.
     */
    private fun View.holdsRenderer(): Boolean = this is TextureViewRenderer || this is ViewGroup && children.any { it.holdsRenderer() }

    /** Whether the screen holds a LiveKit renderer (the stand-in's draws nothing). */
    private fun rendered(): Boolean {
        // onActivity runs its block on the main thread before returning, so held is set by the
        // time it is read.
        var held = false
        scenario!!.onActivity { held = it.window.decorView.holdsRenderer() }
        return held
    }

    @Test
    fun theWatchHoldsTheRemoteViewAndPausesWhileTheActivityIsStopped() {
        // A published broadcast for s1 gives the watch a remote track to render.
        server.state.broadcasts["s1"] = Broadcast("r1", "bob's session").apply { published = true }
        watchBob()
        onScreen { rendered() }
        // Moving to CREATED stops the activity without destroying it.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        // While the activity is stopped, no room grant may keep a socket open.
        onScreen { server.state.roomGrants.values.none { it.socket != null } }
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        // On resume, the watch has to reconnect and show the renderer again.
        onScreen { server.state.roomGrants.values.any { it.socket != null } && rendered() }
    }

    @Test
    fun aWatchStoppedWhileItsRequestIsOutBindsNothingAndRejoinsWhenStartedAgain() {
        server.state.broadcasts["s1"] = Broadcast("r1", "bob's session").apply { published = true }
        server.state.streams["s1"] = StoredStream("s1", bob.id, "Bob's evening")
        launch(me)
        press(hasContentDescription(text(R.string.live_entry)))
        waitFor("Bob's evening")
        // Holding the lock keeps the watch's join request unanswered while the activity stops.
        synchronized(server.state) {
            press(hasText("Bob's evening"))
            waitFor(text(R.string.live_connecting_stream))
            scenario!!.moveToState(Lifecycle.State.CREATED)
        }
        // Once the lock is released, the server answers the queued request with a grant.
        onScreen { server.state.roomGrants.isNotEmpty() }
        // The pause and the idle let any late binding happen before the count, so a socket opened
        // after the stop would be caught.
        Thread.sleep(1000)
        compose.waitForIdle()
        // No grant may have a socket, even though a grant was issued.
        assertEquals(0, synchronized(server.state) { server.state.roomGrants.values.count { it.socket != null } })
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        // Resuming has to issue a fresh join and bind a socket again.
        onScreen { server.state.roomGrants.values.any { it.socket != null } && rendered() }
    }

    @Test
    @Config(qualifiers = "de")
    fun aGiftsLocalizedNameShowsInTheSheet() {
        // Runs with German resources, so the sheet shows the gift's localized name together with
        // its price.
        watchBob()
        press(R.string.gift_open)
        waitFor("Stern 50")
    }

    @Test
    fun theLastOfSixGiftsIsChosenInTheSheet() {
        // Appends three gifts to the catalog, so Rocket at 500 comes last.
        synchronized(server.state) { server.state.giftCatalog += listOf(CatalogGift("clap", "Clap", 20), CatalogGift("flower", "Flower", 30), CatalogGift("rocket", "Rocket", 500)) }
        watchBob()
        press(R.string.gift_open)
        press(hasText("Rocket 500"))
        // Whole, not squeezed into what the others leave of the row.
        compose.onNode(hasText("Rocket 500")).assertIsDisplayed().assertWidthIsAtLeast(58.dp)
        // Choosing a gift shows the quantity control.
        waitFor(text(R.string.gift_quantity_label))
    }

    @Test
    fun theLiveListShowsAStreamOnAir() {
        // An ended stream sits next to the one on air, and only s1 may be listed.
        server.state.streams["s2"] = StoredStream("s2", bob.id, "Over already", state = "ended")
        watchBob()
        compose.waitForIdle()
        // check throws if the ended stream's title appears anywhere on screen.
        check(compose.onAllNodes(hasText("Over already")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theWatchersMessageReachesTheBroadcastersChatAndHisMuteRefusesTheNext() {
        watchBob()
        say("hello Bob")
        // me's own message is echoed back in the chat.
        waitFor("hello Bob")
        // bob's chat is read through his own client, outside the UI.
        val bobToken = server.state.signIn(bob)
        runBlocking {
            // Creates a LiveChat for stream s1 with empty callbacks in the runBlocking scope; read
            // fetches the messages, and moderate sends a mute for the author of the given item.
            val bobChat = LiveChat(newApiClient(context) { bobToken }, { "s1" }, {}, { _, _ -> }, {}, this)
            bobChat.read()
            // Exactly one message, from me, has reached bob's side.
            assertEquals(listOf("Me" to "hello Bob"), bobChat.items.map { it.author.displayName to it.body })
            bobChat.moderate(bobChat.items.single(), "mute")
        }
        say("still here")
        // The muted notice shows in place of a sent message.
        waitFor(text(R.string.live_chat_muted))
        // The refused line is never stored, so s1 still holds one message.
        assertEquals(1, synchronized(server.state) { server.state.streams.getValue("s1").messages.size })
    }

    @Test
    fun aNewLineWhileScrolledAwayOffersNewMessagesWhichJumpsBackToIt() {
        watchBob()
        // Adds thirty lines from bob, m1 to m30, with increasing sequence numbers.
        synchronized(server.state) { (1L..30L).forEach { server.state.streams.getValue("s1").messages += StreamMsg("m$it", it, bob.id, "line $it", "c$it") } }
        onScreen { compose.onAllNodes(hasText("line 30")).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the chat to index 29; the check below shows this leaves the newest end out of
        // view.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(29)
        synchronized(server.state) { server.state.streams.getValue("s1").messages += StreamMsg("m31", 31, bob.id, "line 31", "c31") }
        // A new line arriving while scrolled away shows the new-messages prompt instead of
        // scrolling to it.
        onScreen { compose.onAllNodes(hasText(text(R.string.live_chat_new))).fetchSemanticsNodes().isNotEmpty() }
        check(compose.onAllNodes(hasText("line 31")).fetchSemanticsNodes().isEmpty())
        // Pressing the prompt jumps to the newest line and removes the prompt.
        press(R.string.live_chat_new)
        waitFor("line 31")
        waitGone(text(R.string.live_chat_new))
    }

    @Test
    fun anotherOnesChatMessageIsReported() {
        watchBob()
        // bob's line is added directly on the server and is not shown yet.
        synchronized(server.state) { server.state.streams.getValue("s1").messages += StreamMsg("m1", 1, bob.id, "buy coins here", "c1") }
        // The own message's send syncs the chat.
        say("hi")
        // Pressing a message opens its actions, including report.
        press(hasText("buy coins here"))
        press(R.string.live_chat_report)
        press(R.string.report_submit)
        waitFor(text(R.string.report_sent))
        // A chat report targets stream_message with the stream id and the message id.
        assertEquals("stream_message:s1/m1", synchronized(server.state) { server.state.reports.single().target })
    }

    @Test
    fun aGiftMovesCoinsFromTheSenderToTheBroadcastersReceivedGiftsAndTheWalletListsIt() {
        // Gives me 120 coins.
        server.state.grant(me, 120)
        watchBob()
        press(R.string.gift_open)
        press(hasText("Star 50"))
        // Raises the quantity to two.
        press(hasText("+"))
        // Two stars, 100 coins: the send asks first.
        pressGiftSend()
        waitFor(text(R.string.gift_confirm_title))
        press(hasText(text(R.string.gift_confirm_send)) and hasAnyAncestor(isDialog()))
        waitFor(text(R.string.gift_sent))
        // The chat shows me's gift line with the gift's name and quantity.
        waitFor(text(R.string.gift_line_mine) + ": Star × 2")
        // 120 − 2 × 50 leaves me with 20, and bob receives the 100.
        assertEquals(20L to 100L, synchronized(server.state) { server.state.balances[me.id] to server.state.balances[bob.id] })
        openWallet()
        waitFor(text(R.string.wallet_balance_label) + " 20")
        waitFor(text(R.string.wallet_kind_gift))
        // The wallet lists the spend as -100 under the gift kind.
        waitFor("-100")
        // Closes me's activity so that bob's launch starts fresh.
        scenario?.close()
        launch(bob)
        openWallet()
        press(R.string.wallet_tab_received)
        waitFor("Star × 2")
        // bob's received tab totals the 100 coins from the two stars.
        waitFor(text(R.string.wallet_received_total) + " 100")
    }

    @Test
    fun aGiftAboveTheBalanceIsRefused() {
        server.state.grant(me, 120)
        watchBob()
        press(R.string.gift_open)
        // The sheet shows the balance of 120.
        waitFor(text(R.string.gift_balance) + " 120")
        // The Crown costs 200, which exceeds 120, so the sheet refuses before sending.
        press(hasText("Crown 200"))
        waitFor(text(R.string.gift_not_enough))
        // Coins spent elsewhere meanwhile: the server refuses, and the sheet reads the balance again.
        synchronized(server.state) { server.state.balances[me.id] = 30 }
        // A Star at 50 fits the 120 shown but not the 30 the server now holds.
        press(hasText("Star 50"))
        pressGiftSend()
        waitFor(text(R.string.gift_error_coins))
        waitFor(text(R.string.gift_balance) + " 30")
        // bob has no balance entry at all, so nothing was credited.
        assertEquals(null, synchronized(server.state) { server.state.balances[bob.id] })
        // The quantity stops at the catalog's maximum.
        repeat(9) { press(hasText("+")) }
        // Once the maximum is reached, the plus button is disabled.
        compose.onNode(hasText("+") and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun aProfileOnAirShowsLiveNowWhichOpensTheWatch() {
        server.state.streams["s1"] = StoredStream("s1", bob.id, "Bob's evening")
        launch(me)
        // Searches for bob, whose profile must show the live entry while s1 is on air.
        press(hasContentDescription(text(R.string.nav_search)))
        type(R.string.search_label, "bob")
        press(R.string.search_submit)
        press(hasText("@bob"))
        press(R.string.live_on_profile)
        // The gift button exists only in the watch, which proves the profile entry opened it.
        waitFor(hasClickAction() and hasText(text(R.string.gift_open)))
    }
}
