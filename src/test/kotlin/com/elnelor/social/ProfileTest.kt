/*
 * Exercises the profile screens of MainActivity against server.state. Each test seeds users,
 * follows, posts or settings, launches as Ada, moves through the UI with tap, confirm, fill and
 * search, and then checks the server state the UI actions should have changed. Many targets lie in
 * lists that may not be composed yet. So on every poll, find asks the first scrollable container
 * to scroll toward the matcher, and tap, confirm and fill all go through find.
 */
package com.elnelor.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.elnelor.social.ui.SessionState
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Profiles, follows, lists, profile editing, blocking and search: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest : AppTest() {
    private val state get() = server.state
    /**
     * Ada is the user every test launches as, directly or through openProfile.
     */
    private val ada = state.addUser("ada@example.org", "ada_l", "Ada", "correct horse")
    private val bob = state.addUser("bob@example.org", "bob_b", "Bob", "correct horse")

    /**
     * Passes n both as the quantity and as the format argument. For example,
     * count(R.plurals.followers_count, 1) gives the same text the profile shows for one follower.
     */
    private fun count(id: Int, n: Int) = context.resources.getQuantityString(id, n, n)

    /** Waits for the node, scrolling the screen's list to it where it is not composed yet. */
    private fun find(matcher: SemanticsMatcher) = try {
        // Polls for up to 15 seconds. While nothing matches, each poll asks the first node with a
        // scroll-to-node action to scroll to the matcher. runCatching swallows the failure when no
        // such list exists or the node is not in it.
        compose.waitUntil(15_000) {
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) runCatching {
                compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
            }
            compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        // On timeout, the whole semantics tree is printed before the error is rethrown, so a
        // failing run shows what was on screen.
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        throw e
    }

    private fun see(text: String) = find(hasText(text))

    /** Clicks the one clickable node that matches, scrolling the list to it first ([find]). */
    private fun tap(matcher: SemanticsMatcher) {
        // Requiring a click action keeps plain text with the same words, such as a heading, from
        // matching.
        val button = hasClickAction() and matcher
        find(button)
        // A composed node may still be off screen, so it is scrolled into view before the click.
        compose.onNode(button).tryScrollTo().performClick()
    }

    /**
     * Excludes text fields, whose labels can hold the same text, and anything inside a dialog.
     * confirm is the counterpart and matches only inside a dialog, so a button and its dialog's
     * confirmation can share one label.
     */
    private fun tap(label: Int) = tap(hasText(text(label)) and !hasSetTextAction() and !hasAnyAncestor(isDialog()))
    private fun confirm(label: Int) = tap(hasText(text(label)) and hasAnyAncestor(isDialog()))

    /** Replaces what the field labelled [label] holds. */
    private fun fill(label: Int, value: String) {
        val field = hasSetTextAction() and hasText(text(label))
        find(field)
        // Clearing first makes the new value replace what the field held rather than join it.
        compose.onNode(field).performTextClearance()
        compose.onNode(field).performTextInput(value)
    }

    private fun search(query: String) {
        tap(hasContentDescription(text(R.string.nav_search)))
        fill(R.string.search_label, query)
        tap(R.string.search_submit)
    }

    /** Opens a profile through the search from the home screen. */
    private fun openProfile(user: String) {
        launch(ada)
        // Searches by the first three letters of the username, for example bob from bob_b.
        search(user.take(3))
        tap(hasText("@$user"))
        // The profile counts as loaded once it shows zero followers, so openProfile suits only a
        // user with no followers yet.
        see(count(R.plurals.followers_count, 0))
    }

    @Test
    fun anotherProfileShowsItsPostsAndFollowAndUnfollowChangeTheCount() {
        state.addPost(bob, "hello from bob")
        openProfile(bob.username)
        see("hello from bob")
        // Following a public account takes effect at once: the count goes from 0 to 1, and back to
        // 0 on undo.
        tap(R.string.follow_action)
        see(count(R.plurals.followers_count, 1))
        tap(R.string.follow_undo)
        see(count(R.plurals.followers_count, 0))
    }

    @Test
    fun followingAPrivateAccountIsARequestThatCanBeCancelled() {
        // Writing is_private into Bob's settings before launch makes his profile private when the
        // app loads it.
        bob.settings["is_private"] = kotlinx.serialization.json.JsonPrimitive(true)
        state.addPost(bob, "only for followers")
        openProfile(bob.username)
        see(text(R.string.profile_private_title))
        tap(R.string.follow_request)
        see(text(R.string.follow_requested))
        // The pending request is stored as the pair (ada.id, bob.id).
        assertEquals(setOf(ada.id to bob.id), state.followRequests)
        tap(R.string.follow_cancel_request)
        see(text(R.string.follow_request))
        assertTrue(state.followRequests.isEmpty())
    }

    @Test
    fun theOwnFollowersListRemovesAFollower() {
        // Bob follows Ada, so her own profile shows one follower, and the tap below matches that
        // count.
        state.follows += bob.id to ada.id
        launch(ada)
        tap(R.string.nav_me)
        tap(hasText(count(R.plurals.followers_count, 1)))
        see("@bob_b")
        tap(R.string.follower_remove)
        waitGone("@bob_b")
        see(text(R.string.no_followers))
        assertTrue(state.follows.isEmpty())
    }

    @Test
    fun editingRenamesAndRecoloursAndAnInvalidUsernameShowsTheServersError() {
        launch(ada)
        tap(R.string.nav_me)
        tap(R.string.profile_edit)
        // A username starting with a digit is sent as typed. The message awaited is
        // error_invalid_username, which comes back from the server.
        fill(R.string.username, "9ada")
        tap(R.string.save)
        see(text(R.string.error_invalid_username))
        fill(R.string.username, "ada_l")
        fill(R.string.display_name, "Ada Lovelace")
        tap(hasTestTag("planet-color-gold"))
        tap(R.string.save)
        find(hasClickAction() and hasText(text(R.string.profile_edit)))
        see("Ada Lovelace")
        // The colour is checked both on the server and in the app's signed-in session, so the
        // saved account must also reach the session in memory.
        assertEquals("gold", state.users.getValue(ada.id).planetColor)
        assertEquals("gold", (shown().session.value as SessionState.SignedIn).account.planetColor)
    }

    @Test
    fun anAvatarIsEditedInTheStudioSavedAndRemoved() {
        val photo = Uri.parse("content://photos/1")
        // A 300 by 200 red JPEG is what the content resolver returns for the photo Uri.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        shadowOf(context.contentResolver).registerInputStream(photo, ByteArrayInputStream(jpeg))
        launch(ada)
        tap(R.string.nav_me)
        tap(R.string.profile_edit)
        tap(R.string.avatar_choose)
        // The picker is answered by handing the activity its next started result intent with
        // RESULT_OK and the photo Uri, as the system picker would.
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
        see(text(R.string.ui_fotograf_studyosu_91740c))
        tap(R.string.save)
        find(hasText(text(R.string.photo_remove)))
        val avatarId = state.users.getValue(ada.id).avatarId
        assertNotNull(avatarId)
        // The 300 by 200 photo is stored as 200 by 200 after the studio saves it.
        assertEquals(listOf(200, 200), state.media.getValue(avatarId!!).let { listOf(it.width, it.height) })
        tap(R.string.photo_remove)
        // R.string.photo_remove labels both the button and the dialog's confirmation: tap takes
        // the one outside the dialog, and confirm takes the one inside it.
        confirm(R.string.photo_remove)
        waitGone(text(R.string.photo_remove))
        assertNull(state.users.getValue(ada.id).avatarId)
    }

    @Test
    fun blockHidesTheUsersPostsAndUnblockRestoresThem() {
        state.addPost(bob, "hello from bob")
        openProfile(bob.username)
        see("hello from bob")
        tap(R.string.block_action)
        confirm(R.string.block_yes)
        see(text(R.string.block_undo))
        waitGone("hello from bob")
        // The block is kept on Ada's record as Bob's id.
        assertEquals(setOf(bob.id), ada.blocked)
        tap(R.string.block_undo)
        confirm(R.string.block_undo)
        see("hello from bob")
        assertTrue(ada.blocked.isEmpty())
    }

    @Test
    fun searchFindsByPartOfTheNamePagesAndRefusesAOneLetterQuery() {
        (1..25).forEach { state.addUser("star$it@example.org", "star%02d".format(it), "Star $it", "correct horse") }
        launch(ada)
        // A one-letter query is refused with error_query_too_short.
        search("A")
        see(text(R.string.error_query_too_short))
        fill(R.string.search_label, "star")
        tap(R.string.search_submit)
        see("@star01")
        tap(R.string.feed_more)
        see("@star25")
    }
}
