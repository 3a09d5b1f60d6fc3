/*
 * Drives the orbit screen of MainActivity through Compose semantics. Each test seeds follow pairs
 * or stories into server.state, launches as the user me, and opens the orbit with the header icon.
 * It then checks which person nodes sit under which ring. A ring is found by its content
 * description, which is the text of a string resource, so onRing matches a clickable node with the
 * person's name anywhere beneath that ring. Every test changes server.state before it calls
 * openOrbit.
 */
package com.elnelor.social

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import com.elnelor.social.stubs.StoredStory
import com.elnelor.social.stubs.User
import java.time.Instant
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The orbit from the start: MainActivity against the stand-in, entered from the home header. */
@RunWith(RobolectricTestRunner::class)
class OrbitTest : AppTest() {
    private val me = server.state.addUser("me@example.com", "me_me", "Me", "password1")
    private val bob = server.state.addUser("bob@example.com", "bob", "Bob", "password1")
    private val carl = server.state.addUser("carl@example.com", "carl", "Carl", "password1")
    private val dan = server.state.addUser("dan@example.com", "dan", "Dan", "password1")
    private val eve = server.state.addUser("eve@example.com", "eve", "Eve", "password1")

    /**
     * Records that a follows b as the pair (a.id, b.id). Order matters: follow(dan, me) makes Dan
     * a follower of me, not an account me follows.
     */
    private fun follow(a: User, b: User) { server.state.follows += a.id to b.id }

    /** A person's node on the ring named [ring]. */
    private fun onRing(name: String, ring: Int) = hasClickAction() and hasText(name) and hasAnyAncestor(hasContentDescription(text(ring)))

    /**
     * Signs in as me and presses the header icon. Each test calls this only after its server state
     * is set.
     */
    private fun openOrbit() {
        launch(me)
        pressIcon(R.string.ui_sosyal_yorungemi_ac_e49bdb)
    }

    /**
     * Checks once that no node matches, with no waiting. Each call therefore comes after waits
     * that show the rings have loaded.
     */
    private fun absent(matcher: SemanticsMatcher) = assertTrue(compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty())

    @Test
    fun theRingsHoldFollowingsFollowersAndOthers() {
        // Me and Bob follow each other, me follows Carl only, Dan follows me only, and Eve is
        // linked to nobody. So Bob lies on both rings, Carl only on following, Dan only on
        // followers, and Eve on neither.
        follow(me, bob); follow(bob, me); follow(me, carl); follow(dan, me)
        openOrbit()
        waitFor(onRing("Bob", R.string.following_title))
        waitFor(onRing("Carl", R.string.following_title))
        waitFor(onRing("Bob", R.string.followers_title))
        waitFor(onRing("Dan", R.string.followers_title))
        absent(onRing("Dan", R.string.following_title))
        absent(onRing("Carl", R.string.followers_title))
        absent(hasText("Eve"))
        // After this switch, Eve, who has no link to me, must show on the
        // R.string.ui_kesfedebilecegin_kisiler_c65e20 ring. Dan, already on the followers ring,
        // must not show there.
        press(R.string.ui_kesif_yorungesi_7749dd)
        waitFor(onRing("Eve", R.string.ui_kesfedebilecegin_kisiler_c65e20))
        absent(onRing("Dan", R.string.ui_kesfedebilecegin_kisiler_c65e20))
    }

    @Test
    fun aFollowingsStoryOpensFromTheirCard() {
        follow(me, bob)
        // Bob's story has publishedAt set to now and carries the caption that the reader must
        // show.
        server.state.stories["st1"] = StoredStory("st1", bob.id, "r1").apply { caption = "from orbit"; publishedAt = Instant.now().toString() }
        openOrbit()
        // Matches the state description that Bob's node carries while he has a story me has not
        // viewed.
        val unseen = hasStateDescription(text(R.string.ui_izlenmemis_hik_ye_141df5))
        press(onRing("Bob", R.string.following_title) and unseen)
        press(R.string.ui_hik_yeleri_gor_d0a4e6)
        waitFor("from orbit")
        // Viewed, the node no longer says so.
        press(R.string.ui_kapat_0933b0)
        // After the reader closes, the same node must no longer carry that state description.
        waitFor(onRing("Bob", R.string.following_title) and !unseen)
    }

    @Test
    fun followingFromACardMovesThePersonOntoTheFollowingRing() {
        openOrbit()
        // Following nobody, the inner ring offers people to discover.
        press(onRing("Bob", R.string.ui_kesfedebilecegin_kisiler_c65e20))
        waitFor(hasText("@bob"))
        press(R.string.ui_text_85bbd6841f)
        waitFor(onRing("Bob", R.string.following_title))
        // The card's button now offers R.string.follow_undo in place of the follow action.
        waitFor(hasClickAction() and hasText(text(R.string.follow_undo)))
        // The follow must reach the server as the pair (me.id, bob.id), not only change the
        // screen.
        assertTrue((me.id to bob.id) in server.state.follows)
    }

    @Test
    fun powerSavingPausesTheOrbitsAndItsEndResumesThem() {
        openOrbit()
        waitFor(hasText(text(R.string.ui_yorungeler_hareketli_f1780e)))
        // Robolectric's shadow lets the test set power-save mode. Setting it sends nothing, so
        // each change is followed by the system broadcast, and the label is awaited after each
        // one.
        val power = shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        power.setIsPowerSaveMode(true)
        context.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        waitFor(hasText(text(R.string.ui_yorungeler_duraklatildi_30f0da)))
        power.setIsPowerSaveMode(false)
        context.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        waitFor(hasText(text(R.string.ui_yorungeler_hareketli_f1780e)))
    }
}
