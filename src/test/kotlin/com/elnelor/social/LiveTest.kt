package com.elnelor.social

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.stubs.AndroidKeyStoreStandIn
import com.elnelor.social.stubs.StandInServer
import com.elnelor.social.stubs.StoredStream
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live streams and the wallet from the start: MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer()
    private val me = server.state.addUser("me@example.com", "me_me", "Me", "password1")
    private val bob = server.state.addUser("bob@example.com", "bob", "Bob", "password1")
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("elnelor.api.url", server.start())
        KeystoreSessionStore(context).save(server.state.signIn(me))
    }

    @After
    fun stop() {
        scenario?.close()
        server.close()
        System.clearProperty("elnelor.api.url")
    }

    private fun text(id: Int) = context.getString(id)

    private fun waitFor(matcher: SemanticsMatcher) = try {
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        throw e
    }

    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        compose.onNode(matcher).apply { runCatching { performScrollTo() } }.performClick()
    }

    @Test
    fun theLiveListShowsAStreamOnAir() {
        server.state.streams["s1"] = StoredStream("s1", bob.id, "Bob's evening")
        server.state.streams["s2"] = StoredStream("s2", bob.id, "Over already", state = "ended")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click(hasContentDescription(text(R.string.live_entry)))
        waitFor(hasClickAction() and hasText("Bob's evening"))
        compose.waitForIdle()
        check(compose.onAllNodes(hasText("Over already")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theWalletShowsTheBalanceAndItsHistory() {
        server.state.grant(me, 250)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click(hasClickAction() and hasText(text(R.string.nav_me)))
        click(hasClickAction() and hasText(text(R.string.account_title)))
        click(hasClickAction() and hasText(text(R.string.wallet_nav)))
        waitFor(hasText(text(R.string.wallet_balance_label) + " 250"))
        waitFor(hasText(text(R.string.wallet_kind_grant)))
        waitFor(hasText("+250"))
    }

    @Test
    fun aChatMessageSentWhileWatchingShowsInTheChat() {
        server.state.streams["s1"] = StoredStream("s1", bob.id, "Bob's evening")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click(hasContentDescription(text(R.string.live_entry)))
        click(hasClickAction() and hasText("Bob's evening"))
        // No media engine here: the watch ends in the code's failed state, the chat still works.
        waitFor(hasText(text(R.string.live_connect_failed)))
        compose.onNode(hasSetTextAction()).performTextInput("hello Bob")
        click(hasClickAction() and hasText(text(R.string.live_chat_send)))
        waitFor(hasText("hello Bob") and !hasSetTextAction())
        check(synchronized(server.state) { server.state.streams.getValue("s1").messages.single().body } == "hello Bob")
    }

    @Test
    fun aGiftMovesCoinsShowsInTheFeedAndTheWalletListsIt() {
        server.state.streams["s1"] = StoredStream("s1", bob.id, "Bob's evening")
        server.state.grant(me, 120)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click(hasContentDescription(text(R.string.live_entry)))
        click(hasClickAction() and hasText("Bob's evening"))
        click(hasClickAction() and hasText(text(R.string.gift_open)))
        // The crown costs more than the balance: it can't be sent.
        click(hasClickAction() and hasText("Crown 200"))
        waitFor(hasText(text(R.string.gift_not_enough)))
        click(hasClickAction() and hasText("Star 50"))
        // The sheet's send comes before the chat's send (same word).
        compose.onAllNodes(hasClickAction() and hasText(text(R.string.gift_confirm_send)))[0].performClick()
        waitFor(hasText(text(R.string.gift_sent)))
        waitFor(hasText(text(R.string.gift_line_mine) + ": Star × 1"))
        check(synchronized(server.state) { server.state.balances[me.id] to server.state.balances[bob.id] } == 70L to 50L)
        compose.runOnUiThread { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        compose.runOnUiThread { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        click(hasClickAction() and hasText(text(R.string.nav_me)))
        click(hasClickAction() and hasText(text(R.string.account_title)))
        click(hasClickAction() and hasText(text(R.string.wallet_nav)))
        waitFor(hasText(text(R.string.wallet_balance_label) + " 70"))
        waitFor(hasText(text(R.string.wallet_kind_gift)))
        waitFor(hasText("-50"))
    }
}
