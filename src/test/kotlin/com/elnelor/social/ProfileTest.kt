package com.elnelor.social

import android.app.Activity
import android.content.Context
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
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.stubs.AndroidKeyStoreStandIn
import com.elnelor.social.stubs.StandInServer
import com.elnelor.social.ui.AppViewModel
import com.elnelor.social.ui.SessionState
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Profiles, follows, lists, profile editing, blocking and search: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = StandInServer()
    private val state get() = server.state
    private var scenario: ActivityScenario<MainActivity>? = null
    private val ada = state.addUser("ada@example.org", "ada_l", "Ada", "correct horse")
    private val bob = state.addUser("bob@example.org", "bob_b", "Bob", "correct horse")

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("elnelor.api.url", server.start())
        KeystoreSessionStore(context).save(state.signIn(ada))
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

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)
    private fun count(id: Int, n: Int) = context.resources.getQuantityString(id, n, n)

    /** Waits for the node, scrolling the screen's list to it where it is not composed yet. */
    private fun find(matcher: SemanticsMatcher) = try {
        compose.waitUntil(15_000) {
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) runCatching {
                compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
            }
            compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        throw e
    }

    private fun see(text: String) = find(hasText(text))

    private fun gone(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun press(matcher: SemanticsMatcher) {
        val button = hasClickAction() and matcher
        find(button)
        compose.onNode(button).apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun press(label: Int) = press(hasText(text(label)) and !hasSetTextAction() and !hasAnyAncestor(isDialog()))
    private fun confirm(label: Int) = press(hasText(text(label)) and hasAnyAncestor(isDialog()))

    private fun type(label: Int, value: String) {
        val field = hasSetTextAction() and hasText(text(label))
        find(field)
        compose.onNode(field).performTextClearance()
        compose.onNode(field).performTextInput(value)
    }

    private fun search(query: String) {
        press(hasContentDescription(text(R.string.nav_search)))
        type(R.string.search_label, query)
        press(R.string.search_submit)
    }

    /** Opens a profile through the search from the home screen. */
    private fun openProfile(user: String) {
        launch()
        search(user.take(3))
        press(hasText("@$user"))
        see(count(R.plurals.followers_count, 0))
    }

    @Test
    fun anotherProfileShowsItsPostsAndFollowAndUnfollowChangeTheCount() {
        state.addPost(bob, "hello from bob")
        openProfile(bob.username)
        see("hello from bob")
        press(R.string.follow_action)
        see(count(R.plurals.followers_count, 1))
        press(R.string.follow_undo)
        see(count(R.plurals.followers_count, 0))
    }

    @Test
    fun followingAPrivateAccountIsARequestThatCanBeCancelled() {
        bob.settings["is_private"] = kotlinx.serialization.json.JsonPrimitive(true)
        state.addPost(bob, "only for followers")
        openProfile(bob.username)
        see(text(R.string.profile_private_title))
        press(R.string.follow_request)
        see(text(R.string.follow_requested))
        assertEquals(setOf(ada.id to bob.id), state.followRequests)
        press(R.string.follow_cancel_request)
        see(text(R.string.follow_request))
        assertTrue(state.followRequests.isEmpty())
    }

    @Test
    fun theOwnFollowersListRemovesAFollower() {
        state.follows += bob.id to ada.id
        launch()
        press(R.string.nav_me)
        press(hasText(count(R.plurals.followers_count, 1)))
        see("@bob_b")
        press(R.string.follower_remove)
        gone("@bob_b")
        assertTrue(state.follows.isEmpty())
    }

    @Test
    fun editingRenamesAndRecoloursAndAnInvalidUsernameShowsTheServersError() {
        launch()
        press(R.string.nav_me)
        press(R.string.profile_edit)
        type(R.string.username, "9ada")
        press(R.string.save)
        see(text(R.string.error_invalid_username))
        type(R.string.username, "ada_l")
        type(R.string.display_name, "Ada Lovelace")
        press(hasTestTag("planet-color-gold"))
        press(R.string.save)
        find(hasClickAction() and hasText(text(R.string.profile_edit)))
        see("Ada Lovelace")
        assertEquals("gold", state.users.getValue(ada.id).planetColor)
        var theme: String? = null
        scenario!!.onActivity { activity ->
            theme = (ViewModelProvider(activity)[AppViewModel::class.java].session.value as SessionState.SignedIn).account.planetColor
        }
        assertEquals("gold", theme)
    }

    @Test
    fun anAvatarIsEditedInTheStudioSavedAndRemoved() {
        val photo = Uri.parse("content://photos/1")
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        shadowOf(context.contentResolver).registerInputStream(photo, ByteArrayInputStream(jpeg))
        launch()
        press(R.string.nav_me)
        press(R.string.profile_edit)
        press(R.string.avatar_choose)
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
        see(text(R.string.ui_fotograf_studyosu_91740c))
        press(R.string.save)
        find(hasText(text(R.string.photo_remove)))
        val avatarId = state.users.getValue(ada.id).avatarId
        assertNotNull(avatarId)
        assertEquals(listOf(200, 200), state.media.getValue(avatarId!!).let { listOf(it.width, it.height) })
        press(R.string.photo_remove)
        confirm(R.string.photo_remove)
        gone(text(R.string.photo_remove))
        assertNull(state.users.getValue(ada.id).avatarId)
    }

    @Test
    fun blockHidesTheUsersPostsAndUnblockRestoresThem() {
        state.addPost(bob, "hello from bob")
        openProfile(bob.username)
        see("hello from bob")
        press(R.string.block_action)
        confirm(R.string.block_yes)
        see(text(R.string.block_undo))
        gone("hello from bob")
        assertEquals(setOf(bob.id), ada.blocked)
        press(R.string.block_undo)
        confirm(R.string.block_undo)
        see("hello from bob")
        assertTrue(ada.blocked.isEmpty())
    }

    @Test
    fun searchFindsByPartOfTheNamePagesAndRefusesAOneLetterQuery() {
        (1..25).forEach { state.addUser("star$it@example.org", "star%02d".format(it), "Star $it", "correct horse") }
        launch()
        search("A")
        see(text(R.string.error_query_too_short))
        type(R.string.search_label, "star")
        press(R.string.search_submit)
        see("@star01")
        press(R.string.feed_more)
        see("@star25")
    }
}
