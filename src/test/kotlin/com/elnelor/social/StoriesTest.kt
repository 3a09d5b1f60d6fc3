/*
 * Drives stories in MainActivity: publishing from the composer, the seen and unseen state of a
 * ring on the strip, the reader's viewers list, replies, deletion, reports, pausing in the
 * background, and the limit on video length. Users are created in the @Before method, with Ada
 * following Bob. story seeds a published photo story directly into server.state, while composeWith
 * goes through the UI and answers the picker with a file Uri. A ring is matched by the author's
 * name together with a state description whose text differs for seen and unseen.
 */
package com.elnelor.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.elnelor.social.stubs.StoredMedia
import com.elnelor.social.stubs.StoredStory
import com.elnelor.social.stubs.User
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The story strip, the reader and the composer: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoriesTest : AppTest() {
    /**
     * Set in users before every test, so each test starts with new users.
     */
    private lateinit var ada: User
    private lateinit var bob: User

    @Before
    fun users() {
        ada = server.state.addUser("ada@example.org", "ada_l", "Ada", "correct horse")
        bob = server.state.addUser("bob@example.org", "bob_b", "Bob", "correct horse")
        server.state.follows += ada.id to bob.id
    }

    /** A published photo story of [author]. */
    private fun story(author: User): StoredStory {
        // An 8 by 8 PNG written to memory becomes the story's photo, and the media record stores
        // the same 8 by 8 size.
        val out = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val media = StoredMedia(server.state.newId(), author.id, "photo", out.toByteArray(), 8, 8).also { server.state.media[it.id] = it }
        // The story, its media and the third constructor argument all take fresh ids from newId.
        // publishedAt is set to now.
        return StoredStory(server.state.newId(), author.id, server.state.newId()).also {
            it.mediaId = media.id
            it.publishedAt = Instant.now().toString()
            server.state.stories[it.id] = it
        }
    }

    private fun ring(name: String, seen: Boolean) = hasContentDescription(name) and
        SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, text(if (seen) R.string.ui_hik_yeyi_goruntule_izlendi_2f2405 else R.string.ui_hik_yeyi_goruntule_izlenmedi_fb23f6))

    /**
     * A 90 by 160 JPEG in a temp file, deleted when the JVM exits.
     */
    private fun photo() = File.createTempFile("photo", ".jpg").apply {
        outputStream().use { Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        deleteOnExit()
    }

    /** Opens the composer from the strip and picks [file] as the system picker would. */
    private fun composeWith(file: File) {
        press(R.string.ui_hik_ye_paylas_dbcc31)
        press(R.string.ui_fotograf_veya_video_sec_b5c098)
        scenario!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** The reader's own-story and reply controls show once the story has loaded. */
    private fun openStory(name: String, seen: Boolean, loaded: Int) {
        // Waits for a text, given as a resource id, that shows once the story has loaded: the
        // viewers control on the own story, or the reply button on another user's.
        press(ring(name, seen))
        waitFor(hasText(text(loaded)))
    }

    @Test
    fun aPublishedStoryShowsUnseenToAFollowerAndTurnsSeenAfterReading() {
        launch(bob)
        composeWith(photo())
        press(R.string.save)
        waitFor(hasContentDescription(text(R.string.ui_secilen_hik_ye_onizlemesi_bc42ee)))
        type(R.string.ui_aciklama_e7ae0d, "Comet tonight")
        // The share label appears on more than one clickable node, and the last match is the one
        // pressed to publish.
        compose.onAllNodes(hasClickAction() and hasText(text(R.string.ui_hik_ye_paylas_dbcc31))).onLast().performClick()
        // On the author's own strip, the new story shows as seen.
        waitFor(ring("Bob", seen = true))
        // The upload is stored with kind photo.
        assertEquals("photo", server.state.media.getValue(server.state.stories.values.single().mediaId!!).kind)
        scenario!!.close()
        launch(ada)
        openStory("Bob", seen = false, R.string.ui_yanit_gonder_ba292e)
        waitFor("Comet tonight")
        press(R.string.ui_kapat_0933b0)
        waitFor(ring("Bob", seen = true))
    }

    @Test
    fun cancellingTheComposerDropsTheUploadedPhoto() {
        launch(bob)
        composeWith(photo())
        press(R.string.save)
        waitFor(hasContentDescription(text(R.string.ui_secilen_hik_ye_onizlemesi_bc42ee)))
        // Saving in the studio already uploads the photo, so one media record exists before the
        // composer is cancelled.
        assertEquals(1, server.state.media.size)
        press(R.string.photo_cancel)
        // Cancelling removes both the media and any pending upload, and no story is created.
        onScreen { server.state.media.isEmpty() && server.state.uploads.isEmpty() }
        assertEquals(0, server.state.stories.size)
    }

    @Test
    fun theAuthorSeesWhoViewedTheStory() {
        // Ada is listed as a viewer before Bob opens his story.
        story(bob).viewers += ada.id
        launch(bob)
        openStory("Bob", seen = true, R.string.ui_goruntuleyenler_43f119)
        press(R.string.ui_goruntuleyenler_43f119)
        waitFor("Ada")
    }

    @Test
    fun aReplyArrivesInTheAuthorsChat() {
        story(bob)
        launch(ada)
        openStory("Bob", seen = false, R.string.ui_yanit_gonder_ba292e)
        type(R.string.ui_hik_yeye_yanit_981937, "lovely sky")
        press(R.string.ui_yanit_gonder_ba292e)
        waitFor(text(R.string.ui_yanit_sohbete_gonderildi_5955f8))
        val chat = server.state.conversations.values.single()
        // The reply creates a chat whose members are exactly Ada and Bob, holding one message with
        // the reply text.
        assertEquals(setOf(ada.id, bob.id) to listOf("lovely sky"), chat.members.toSet() to chat.messages.map { it.body })
    }

    @Test
    fun deletingTheOwnStoryAsksFirstThenRemovesItFromTheStrip() {
        story(bob)
        launch(bob)
        openStory("Bob", seen = true, R.string.ui_goruntuleyenler_43f119)
        press(R.string.ui_sil_f698e9)
        // While the confirmation is showing, the story still exists on the server.
        waitFor(text(R.string.content_delete_confirm))
        assertEquals(1, server.state.stories.size)
        // R.string.ui_sil_f698e9 also labels the reader's own button, so only the match inside the
        // dialog confirms.
        press(hasText(text(R.string.ui_sil_f698e9)) and hasAnyAncestor(isDialog()))
        waitFor(text(R.string.ui_hik_ye_artik_kullanilamiyor_b80111))
        press(R.string.ui_kapat_0933b0)
        // Waits until no node is described as Bob, which means his ring has left the strip.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Bob")).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, server.state.stories.size)
    }

    @Test
    fun anotherUsersStoryIsReported() {
        val shown = story(bob)
        launch(ada)
        openStory("Bob", seen = false, R.string.ui_yanit_gonder_ba292e)
        press(R.string.report_action)
        press(R.string.report_submit)
        waitFor(text(R.string.report_sent))
        // The report target is story: followed by the story id.
        assertEquals("story:${shown.id}", server.state.reports.single().target)
    }

    /** A photo story's time stands still while the app is in the background, and runs on when it comes back. */
    @Test
    fun theReaderPausesInTheBackground() {
        story(bob)
        launch(ada)
        openStory("Bob", seen = false, R.string.ui_yanit_gonder_ba292e)
        // Moves the activity to CREATED and advances the Compose clock by 6 seconds meanwhile.
        // Back in RESUMED, the reply button must still show, and its later disappearance shows
        // that time runs again.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        compose.mainClock.advanceTimeBy(6_000)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitFor(text(R.string.ui_yanit_gonder_ba292e))
        waitGone(text(R.string.ui_yanit_gonder_ba292e))
    }

    @Test
    fun aVideoOverThirtySecondsIsRefused() {
        val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(4_000)); deleteOnExit() }
        // Robolectric returns this registered duration, 31000 ms, for the file's Uri, which is one
        // second over 30 seconds.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(clip)), MediaMetadataRetriever.METADATA_KEY_DURATION, "31000")
        launch(ada)
        composeWith(clip)
        waitFor(text(R.string.ui_hik_ye_videosu_en_fazla_30_saniye_ol_cc2e91))
        // The clip is refused before upload, so nothing was stored.
        assertEquals(0, server.state.media.size)
    }
}
