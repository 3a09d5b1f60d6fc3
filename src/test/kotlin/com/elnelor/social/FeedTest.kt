/*
 * Drives MainActivity through the feeds, the composer, the post screen and reporting against
 * `server`, and checks each result both on screen and in server.state. Each test instance creates
 * ada and bob, and most tests seed posts or follows before launching signed in as ada. Lists are
 * searched by scrolling the first vertically scrollable node, because lazily composed items stay
 * out of the semantics tree until they are reached. Two tests skip the UI and drive
 * ComposeViewModel or PostDetailViewModel directly through newApiClient, idling the main looper
 * themselves.
 */
package com.elnelor.social

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import com.elnelor.social.data.newApiClient
import com.elnelor.social.ui.ComposeViewModel
import com.elnelor.social.ui.PostDetailViewModel
import com.elnelor.social.stubs.StoredComment
import android.os.Looper
import com.elnelor.social.ui.MAX_POST_PHOTOS
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The feeds, the composer, the post screen and reports: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedTest : AppTest() {
    private val ada = server.state.addUser("ada@example.org", "ada_l", "Ada", "correct horse")
    private val bob = server.state.addUser("bob@example.org", "bob_b", "Bob", "correct horse")

    /** The confirm button of the open dialog. */
    private fun confirm(label: Int) = press(hasText(text(label)) and hasAnyAncestor(isDialog()))

    /**
     * Formats a quantity string with count as both the plural selector and the argument, matching
     * content descriptions such as like_add with 0.
     */
    private fun plural(id: Int, count: Int) = context.resources.getQuantityString(id, count, count)

    /** Scrolls the screen's list until [text] is composed. */
    private fun scrollListTo(text: String) = compose.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))[0]
        .performScrollToNode(hasText(text) and !hasSetTextAction())

    /**
     * Retries the scroll for up to 15 seconds, because the item may come with a later page or
     * response; runCatching turns each failed scroll into another try, and scrollListTo skips
     * editable fields so text typed into an input never counts as found.
     */
    private fun waitInList(text: String) = try {
        compose.waitUntil(15_000) { runCatching { scrollListTo(text) }.isSuccess }
    } catch (e: Throwable) {
        // On timeout, prints the whole semantics tree of every root before rethrowing, so the
        // failure shows what was actually composed.
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }

    @Test
    fun followingASuggestionRefreshesTheFeedWhichPagesToItsEnd() {
        (1..12).forEach { server.state.addPost(bob, "bob says $it") }
        // Twelve posts by bob exist, but ada follows nobody yet, so her following feed opens empty
        // with a follow suggestion.
        launch(ada)
        waitFor(text(R.string.feed_following_empty))
        // Following from the suggestion has to refresh the feed, which then shows bob says 12
        // first.
        press(R.string.follow_action)
        waitFor("bob says 12")
        scrollListTo(text(R.string.feed_more))
        // The first page holds only part of the twelve posts, so bob says 1 is reached only after
        // loading more.
        press(R.string.feed_more)
        waitInList("bob says 1")
        // The end marker must be reachable once the last page has loaded.
        scrollListTo(text(R.string.feed_end))
    }

    @Test
    fun notInterestedHidesADiscoverPost() {
        val post = server.state.addPost(bob, "look at the stars")
        launch(ada)
        press(R.string.feed_discover)
        waitFor("look at the stars")
        // Hides the post through the discover card's action.
        press(R.string.ui_ilgilenmiyorum_5365a3)
        waitGone("look at the stars")
        // The server records the hide as a pair of user id and post id.
        assertEquals(true, (ada.id to post.id) in server.state.hiddenPosts)
    }

    @Test
    fun photosPickedTogetherEachPostAsPickedAndThoseBeyondTheLimitAreNoticed() {
        // Makes MAX_POST_PHOTOS + 1 images, with photo n being 100 + 10n pixels wide, so each
        // stored upload can be traced back to its pick by width.
        val photos = (1..MAX_POST_PHOTOS + 1).map { n ->
            File.createTempFile("photo", ".jpg").apply {
                // Each image is an 80-pixel-high JPEG at quality 90, so only the width varies
                // between them.
                outputStream().use { Bitmap.createBitmap(100 + 10 * n, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
                deleteOnExit()
            }
        }
        launch(ada)
        pressIcon(R.string.nav_compose)
        type(R.string.composer_label, "Hello, universe")
        press(R.string.photo_add)
        scenario!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // Puts all photos into one ClipData, the first as the primary item and the rest
            // appended in order, as a multi-select picker returns them.
            val picked = ClipData.newRawUri(null, Uri.fromFile(photos[0])).apply { photos.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        }
        // Each kept photo opens in the editing studio and needs its own save.
        repeat(MAX_POST_PHOTOS) { press(R.string.save) }
        // The limit notice shows once the studio queue is done.
        waitFor(text(R.string.photo_limit))
        type(R.string.photo_alt, "a dark sky")
        press(R.string.composer_submit)
        waitFor("Hello, universe")
        val created = server.state.posts.values.single()
        // media holds pairs of media id and alt text, and the alt text typed above applies to the
        // first photo.
        assertEquals("a dark sky", created.media.first().second)
        // Widths 110, 120, 130 and 140 are photos one to four in pick order, so the fifth photo,
        // 150 wide, was dropped; this expected list assumes a limit of four.
        assertEquals(listOf(110, 120, 130, 140), created.media.map { server.state.media.getValue(it.first).width })
    }

    @Test
    fun aVideoPostShowsItsPlayerInTheFeed() {
        // Writes 40,000 bytes of a repeating pattern, which is compared byte for byte after
        // upload, so any truncation or re-encoding fails the test.
        val clip = ByteArray(40_000) { it.toByte() }
        val file = File.createTempFile("clip", ".mp4").apply { writeBytes(clip); deleteOnExit() }
        launch(ada)
        pressIcon(R.string.nav_compose)
        press(R.string.video_add)
        scenario!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        type(R.string.video_alt, "a comet")
        press(R.string.composer_submit)
        // Finding the player by its label, which includes the alt text, proves the new post and
        // its video reached the feed.
        press(hasContentDescription(text(R.string.video_play_label, "a comet")))
        val media = server.state.media.getValue(server.state.posts.values.single().media.single().first)
        assertEquals("video", media.kind)
        assertEquals(clip.toList(), media.bytes.toList())
    }

    @Test
    fun anEmptyPostIsRefused() {
        launch(ada)
        pressIcon(R.string.nav_compose)
        // Submits with neither text nor media.
        press(R.string.composer_submit)
        waitFor(text(R.string.error_body_empty))
        assertEquals(0, server.state.posts.size)
    }

    @Test
    fun likeUnlikeAndDeleteAnOwnPost() {
        // ada's own post appears in her feed without any follows.
        val post = server.state.addPost(ada, "my first post")
        launch(ada)
        waitFor("my first post")
        // The like button's description carries the current count: like_add with 0 before the
        // press, like_remove with 1 after it.
        press(hasContentDescription(plural(R.plurals.like_add, 0)))
        waitFor(hasContentDescription(plural(R.plurals.like_remove, 1)))
        // post.likes is the server's set of user ids, checked after each toggle.
        assertEquals(setOf(ada.id), post.likes)
        press(hasContentDescription(plural(R.plurals.like_remove, 1)))
        waitFor(hasContentDescription(plural(R.plurals.like_add, 0)))
        assertEquals(emptySet<String>(), post.likes)
        press(R.string.delete_action)
        // Deleting asks for confirmation in a dialog whose button has the same label, which is why
        // confirm limits the search to the dialog.
        confirm(R.string.delete_action)
        waitGone("my first post")
        assertEquals(0, server.state.posts.size)
    }

    @Test
    fun aCommentIsAddedShownAndDeleted() {
        // ada follows bob so that his post shows in her following feed.
        server.state.follows += ada.id to bob.id
        server.state.addPost(bob, "what do you think?")
        launch(ada)
        waitFor("what do you think?")
        // The comment button is labelled with the post's comment count, zero here, and opens the
        // post screen.
        press(hasContentDescription(plural(R.plurals.comment_count, 0)))
        waitInList(text(R.string.comment_empty))
        type(R.string.comment_label, "brilliant")
        press(R.string.comment_submit)
        waitInList("brilliant")
        // single fails if the comment was stored twice.
        assertEquals("brilliant", server.state.comments.values.single().body)
        press(R.string.delete_action)
        confirm(R.string.delete_action)
        // After the deletion, the list falls back to its empty notice.
        waitInList(text(R.string.comment_empty))
        assertEquals(0, server.state.comments.size)
    }

    @Test
    fun aReportIsSentAndItsSentStateShown() {
        server.state.follows += ada.id to bob.id
        val post = server.state.addPost(bob, "buy cheap stars")
        launch(ada)
        waitFor("buy cheap stars")
        press(R.string.report)
        press(R.string.reason_hate)
        press(R.string.report_submit)
        waitFor(text(R.string.report_sent))
        val report = server.state.reports.single()
        // The report target combines the kind and the post id.
        assertEquals("post:${post.id}" to "hate", report.target to report.reason)
    }

    @Test
    fun photosBeyondTheLimitAreNotQueued() {
        // Builds the composer with a client whose token supplier returns null and with an empty
        // callback.
        val composer = ComposeViewModel(newApiClient(context) { null }) {}
        composer.stagePhotos((1..MAX_POST_PHOTOS + 1).map { Uri.parse("content://photos/$it") })
        // Of MAX_POST_PHOTOS + 1 staged photos, exactly MAX_POST_PHOTOS are queued and overLimit
        // is set.
        assertEquals(MAX_POST_PHOTOS to true, composer.studioQueue.size to composer.overLimit)
    }

    @Test
    fun aFocusedCommentBeyondTheFirstPageLeadsAndIsNotRepeatedByTheNextPage() {
        val post = server.state.addPost(bob, "count with me")
        // Stores twelve comments, n1 to n12, straight into server.state, with ids taken from
        // newId.
        val comments = (1..12).map { n -> StoredComment(server.state.newId(), post.id, bob.id, "n$n", "c$n").also { server.state.comments[it.id] = it } }
        val token = server.state.signIn(ada)
        // focusComment asks the detail model to load with n1 singled out.
        val detail = PostDetailViewModel(newApiClient(context) { token }, post.id, {}, {}, focusComment = comments.first().id)
        // Idles the main looper while loading, for up to 500 rounds with a 10 ms pause each, and
        // stops idling once loading is false.
        fun settle() = repeat(500) { if (detail.loading) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        settle()
        // n1 leads as the focused comment and n12 follows, so the first page starts from the n12
        // end.
        assertEquals(listOf("n1", "n12"), detail.comments.take(2).map { it.body })
        detail.more()
        settle()
        // After more, there are twelve distinct ids in twelve entries: the next page also holds
        // n1, and it must not be listed twice.
        assertEquals(12 to 12, detail.comments.map { it.id }.distinct().size to detail.comments.size)
    }
}
