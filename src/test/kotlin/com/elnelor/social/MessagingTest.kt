/*
 * Exercises the chat features end to end under Robolectric, signed in as me, with one conversation
 * with Ada kept in server.state. Tests drive the Compose UI through click, write, press and
 * pressIcon, and act as Ada either by writing to server.state directly or by pushing live frames
 * through adaSends. They then poll server.state with onScreen or wait for text. Several tests take
 * the server.state monitor to hold the server while the UI acts, and release it to let the request
 * finish. Media is seeded as StoredMedia, and the photo picker and microphone are replaced through
 * a shadowed activity result and a swapped ChatMediaKit.
 */
package com.elnelor.social

import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.mutableStateOf
import com.elnelor.social.data.LiveEvent
import com.elnelor.social.data.ShareResult
import com.elnelor.social.data.newApiClient
import androidx.lifecycle.Lifecycle
import com.elnelor.social.stubs.StoredMedia
import com.elnelor.social.ui.ChatMediaKit
import com.elnelor.social.ui.SocialState
import com.elnelor.social.ui.VoiceCapture
import com.elnelor.social.ui.sharePostToSelected
import kotlinx.coroutines.runBlocking
import com.elnelor.social.stubs.messageJson
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Conversations and chat from the start: MainActivity signed in as "me", talking with Ada. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest : AppTest() {
    private val me = server.state.addUser("me@example.org", "me_too", "Me", "correct horse")
    private val ada = server.state.addUser("ada@example.org", "ada_l", "Ada", "correct horse")
    /**
     * The conversation is built from me and Ada at construction, so every test and every helper
     * refers to the same chat id the server stores.
     */
    private val chat = server.state.conversation(me, ada)

    /** Clicks the text itself, not the middle of the clickable around it. */
    private fun click(text: String) {
        waitFor(hasText(text) and hasClickAction())
        // waitFor checks the merged tree for a clickable node with the text, but the click goes to
        // the unmerged text node, so the tap lands on the text's bounds.
        compose.onNode(hasText(text), useUnmergedTree = true).performClick()
    }

    private fun write(value: String) {
        // hasText also matches a text field's label, so the composer is found by its messages_send
        // label whatever it already holds.
        val field = hasSetTextAction() and hasText(text(R.string.messages_send))
        waitFor(field)
        // Clearing first replaces any earlier content, so successive write calls never append to
        // each other.
        compose.onNode(field).performTextClearance()
        compose.onNode(field).performTextInput(value)
    }

    /** Launches and opens the chat with Ada from the Messages tab. */
    private fun openChat() {
        launch(me)
        press(R.string.messages_title)
        click("Ada")
        // Waiting for the search icon confirms that the chat screen, not the list, is showing
        // before a test acts.
        waitFor(hasContentDescription(text(R.string.messages_search_open)))
    }

    /** Ada's message, stored and pushed to my live socket as the server does. */
    private fun adaSends(body: String) {
        // The message is stored and its JSON built under the server.state lock, so the frame
        // describes exactly the stored message, as seen from my side.
        val frame = synchronized(server.state) {
            val message = server.state.send(chat, ada, body)
            buildJsonObject {
                put("type", "message")
                put("conversation_id", chat.id)
                put("message", server.state.messageJson(message, chat, me))
            }.toString()
        }
        // The push is repeated until it reports more than zero, because the app's live socket may
        // not be open yet when a test calls this.
        onScreen { server.push(me.id, frame) > 0 }
        // A separate unread frame with one unread conversation follows the message frame.
        server.push(me.id, """{"type":"unread","unread_conversations":1}""")
    }

    @Test
    fun openAConversationFromTheListAndSendAMessage() {
        server.state.send(chat, ada, "hi there")
        // Ada's own live socket, as her app opens it.
        val adaEvents = java.util.concurrent.CopyOnWriteArrayList<LiveEvent>()
        val adaToken = server.state.signIn(ada)
        // The token is fetched once, and the client's provider returns it for every request.
        val adaSocket = newApiClient(context) { adaToken }.openLive({ adaEvents += it }, {})
        openChat()
        waitFor(hasText("hi there"))
        write("hello back")
        pressIcon(R.string.messages_submit)
        onScreen { chat.messages.any { it.senderId == me.id && it.body == "hello back" } }
        waitFor(hasText("hello back"))
        // The event Ada receives must carry fromMe false: it is the same message seen from her
        // side.
        onScreen { adaEvents.any { it is LiveEvent.NewMessage && it.message.body == "hello back" && !it.message.fromMe } }
        adaSocket.cancel()
        // Seeing Ada's message sent the read mark.
        onScreen { chat.readSeq[me.id] == 2L }
    }

    @Test
    fun aMessageArrivingAwayFromTheNewestShowsNewMessagesBelow() {
        repeat(20) { server.state.send(chat, ada, "line $it") }
        openChat()
        waitFor(hasText("line 19"))
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("line 5"))
        adaSends("fresh news")
        // The incoming message does not scroll the view; pressing the new-below button brings it
        // into view, and the button then goes.
        press(R.string.messages_new_below)
        waitFor(hasText("fresh news"))
        waitGone(text(R.string.messages_new_below))
    }

    @Test
    fun aBlankOrOverLongMessageIsNotSent() {
        openChat()
        // Three spaces count as blank, so nothing is sent and no error is expected from them.
        write("   ")
        pressIcon(R.string.messages_submit)
        // 2001 characters trigger the too-long error.
        write("y".repeat(2001))
        pressIcon(R.string.messages_submit)
        waitFor(text(R.string.error_message_too_long))
        // The field must still hold all 2001 characters: the refused text is not cleared.
        waitFor(hasSetTextAction() and hasText("y".repeat(2001)))
        write("x")
        pressIcon(R.string.messages_submit)
        onScreen { chat.messages.isNotEmpty() }
        // Reading under the lock keeps the list stable while it is mapped; only x means neither
        // the blank nor the long message went out.
        assertEquals(listOf("x"), synchronized(server.state) { chat.messages.map { it.body } })
        // The error goes once a message goes out.
        waitGone(text(R.string.error_message_too_long))
    }

    @Test
    fun aCaptionlessPhotosRowSaysPhoto() {
        val photo = StoredMedia(server.state.newId(), ada.id, "photo", ByteArray(10), 1, 1)
        server.state.media[photo.id] = photo
        // An empty body with a mediaId set afterwards makes a captionless photo message, whose row
        // in the list is expected to read messages_photo.
        server.state.send(chat, ada, "").mediaId = photo.id
        launch(me)
        press(R.string.messages_title)
        waitFor(text(R.string.messages_photo))
    }

    @Test
    fun aMessageFromTheOtherSideArrivesLiveAndMarksUnread() {
        launch(me)
        press(R.string.messages_title)
        waitFor(hasText("Ada"))
        adaSends("are you free?")
        // The list reloads: the preview and the unread count of the row.
        waitFor(hasText("are you free?"))
        // The unread count of Ada's row shows as 1 after the frame from adaSends.
        waitFor(hasText("1"))
        click("Ada")
        waitFor(hasText("are you free?"))
        // Ada's message is the first in the conversation, so opening the chat marks read up to 1.
        onScreen { chat.readSeq[me.id] == 1L }
        // In the open chat the typing line shows, and a later message at once.
        server.push(me.id, """{"type":"typing","conversation_id":"${chat.id}","typing":true,"expires_in_ms":6000}""")
        waitFor(hasText(text(R.string.messages_typing)))
        adaSends("tonight?")
        waitFor(hasText("tonight?"))
    }

    @Test
    fun editThenDeleteForEveryone() {
        server.state.send(chat, me, "typo")
        openChat()
        click("typo")
        press(R.string.messages_edit)
        write("fixed")
        pressIcon(R.string.messages_save_edit)
        waitFor(hasText(text(R.string.messages_edited)))
        onScreen { chat.messages.single().body == "fixed" }
        click("fixed")
        press(R.string.messages_delete_for_everyone)
        // Pressed twice: once in the message's menu and once more to confirm.
        press(R.string.messages_delete_for_everyone)
        waitFor(hasText(text(R.string.messages_deleted)))
        onScreen { chat.messages.single().deleted }
    }

    @Test
    fun replyAndReact() {
        server.state.send(chat, ada, "hi there")
        openChat()
        click("hi there")
        // The reaction bar appears after the message is tapped; the count reads "👍 1" and the
        // server keys the reaction by my id.
        click("👍")
        waitFor(hasText("👍 1"))
        onScreen { chat.messages.first().reactions[me.id] == "👍" }
        click("hi there")
        press(R.string.messages_reply)
        waitFor(hasText(text(R.string.messages_replying_to)))
        write("yes")
        pressIcon(R.string.messages_submit)
        // replyToSeq 1 ties the reply to Ada's message, the first in the conversation.
        onScreen { chat.messages.any { it.body == "yes" && it.replyToSeq == 1L } }
    }

    @Test
    fun searchFindsAMessage() {
        server.state.send(chat, ada, "the blue planet")
        server.state.send(chat, me, "a red one")
        openChat()
        pressIcon(R.string.messages_search_open)
        val field = hasSetTextAction() and hasText(text(R.string.messages_search_label))
        waitFor(field)
        // The query is upper case while the message is lower case, so a match shows the search
        // ignores case.
        compose.onNode(field).performTextInput("BLUE")
        pressIcon(R.string.search_submit)
        // The result is found through its content description, which includes the message text.
        waitFor(hasContentDescription("the blue planet", substring = true))
    }

    @Test
    fun pinAndMuteFromTheList() {
        server.state.send(chat, ada, "hi there")
        launch(me)
        press(R.string.messages_title)
        pressIcon(R.string.messages_conversation_menu)
        press(R.string.messages_pin)
        onScreen { me.id in chat.pinned }
        waitFor(hasText("hi there"))
        pressIcon(R.string.messages_conversation_menu)
        press(R.string.messages_mute_8h)
        onScreen { me.id in chat.mutedUntil }
        pressIcon(R.string.messages_conversation_menu)
        // The menu offering unmute confirms the mute from the UI side, after the server check.
        waitFor(hasText(text(R.string.messages_unmute)))
    }

    /**
     * The share dialog's send: each chosen chat gets the post once; a repeat skips the chats already sent to. The
     * receiver sees who wrote the post and what it says, and the card opens it.
     */
    @Test
    fun shareAPostToAChat() {
        // Bob is created here only to own the post, so the receiver can see the author's name.
        val post = server.state.addPost(server.state.addUser("bob@example.org", "bob_b", "Bob", "correct horse"), "the comet returns")
        val token = server.state.signIn(ada)
        // SocialState is built as Ada with her own token; the flag returns false and the callbacks
        // do nothing.
        val social = SocialState(newApiClient(context) { token }, ada.username, { false }, {}, {}, {})
        val selected = mutableStateOf(setOf(chat.id))
        val results = mutableStateOf<List<ShareResult>>(emptyList())
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        // sharePostToSelected runs directly, outside the UI, with share key share-1, the chat
        // selected and no chat marked as already sent.
        runBlocking { sharePostToSelected(social, post.id, "share-1", selected, emptySet(), mutableStateOf("look"), results, error, busy) }
        // Each message pairs the post id with the note, so the note look becomes the message body.
        assertEquals(listOf(post.id to "look"), chat.messages.map { it.postId to it.body })
        assertEquals(chat.id, results.value.single().conversationId)
        // The second call marks the chat as already sent to, so it must add no message and must
        // still leave busy false.
        runBlocking { sharePostToSelected(social, post.id, "share-1", selected, setOf(chat.id), mutableStateOf("look"), results, error, busy) }
        assertEquals(1, chat.messages.size)
        assertEquals(false, busy.value)
        openChat()
        waitFor(hasText("Bob"))
        click("the comet returns")
        waitFor(hasText(text(R.string.comment_label)))
        // Deleted later, the post's card says so once the chat resumes.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(hasText("Bob"))
        synchronized(server.state) { server.state.posts.remove(post.id) }
        // Dropping to STARTED and back to RESUMED replays the resume, and the card must then find
        // the post gone.
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor(text(R.string.content_unavailable))
    }

    /** Opens the chat and attaches a picked photo. */
    private fun attachPhoto() {
        // A 40 by 30 PNG is written to the cache dir, so the picked Uri points to an image that
        // really decodes.
        val picked = File(context.cacheDir, "picked.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        openChat()
        pressIcon(R.string.messages_attach_photo)
        scenario!!.onActivity { activity ->
            val shadow = Shadows.shadowOf(activity)
            // Answers the pending picker with RESULT_OK and the file's Uri, as the system would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        waitFor(hasText(text(R.string.messages_photo_ready)))
    }

    @Test
    fun aPickedPhotoIsPreviewedAndSentWithItsCaption() {
        attachPhoto()
        waitFor(hasContentDescription(text(R.string.messages_photo_preview)))
        // The caption limit still applies with a photo attached.
        write("y".repeat(2001))
        pressIcon(R.string.messages_submit)
        waitFor(text(R.string.error_message_too_long))
        waitFor(hasSetTextAction() and hasText("y".repeat(2001)))
        write("a dark sky")
        pressIcon(R.string.messages_submit)
        // After the refusal, the photo must still go out with the shorter caption, its media kind
        // photo.
        onScreen { chat.messages.any { message -> message.body == "a dark sky" && message.mediaId?.let { server.state.media[it]?.kind } == "photo" } }
    }

    /** The server is held while the upload waits for it; the cancelled upload is dropped there too. */
    @Test
    fun anUploadIsCancelled() {
        attachPhoto()
        // Holding the lock keeps the upload from finishing, so the cancel button is pressed while
        // sending is still in progress.
        synchronized(server.state) {
            pressIcon(R.string.messages_submit)
            press(R.string.messages_cancel_upload)
            waitGone(text(R.string.messages_sending))
        }
        // Once the lock is released, the server records the cancellation, and neither a message
        // nor a media entry remains.
        onScreen { server.state.cancelledUploads.isNotEmpty() }
        assertTrue(chat.messages.isEmpty() && server.state.media.isEmpty())
    }

    /** The conversation is missing from the server while the chat opens, and back for the retry. */
    @Test
    fun aChatThatFailedToLoadLoadsOnRetry() {
        server.state.send(chat, ada, "hi there")
        launch(me)
        press(R.string.messages_title)
        waitFor(hasText("Ada"))
        // With the conversation removed, the chat's load fails and shows retry; putting it back
        // under the same key lets the retry succeed.
        synchronized(server.state) { server.state.conversations.remove(chat.id) }
        click("Ada")
        waitFor(hasText(text(R.string.retry)))
        synchronized(server.state) { server.state.conversations[chat.id] = chat }
        press(R.string.retry)
        waitFor(hasText("hi there"))
    }

    @Test
    fun aVideoMessageOpensItsPlayer() {
        // The video body is 2000 bytes, each one its own index truncated to a byte.
        val video = StoredMedia(server.state.newId(), ada.id, "video", ByteArray(2_000) { it.toByte() }, 0, 0)
        server.state.media[video.id] = video
        server.state.send(chat, ada, "").mediaId = video.id
        openChat()
        // The videos object is read once, so the same open-player count is checked across every
        // open and close.
        val videos = shown().videos
        press(R.string.video_play_chat)
        onScreen { videos.openPlayers == 1 }
        press(R.string.photo_close)
        onScreen { videos.openPlayers == 0 }
        // Going to the background closes it too.
        press(R.string.video_play_chat)
        onScreen { videos.openPlayers == 1 }
        // CREATED takes the activity to the background, which must release the player as well.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        onScreen { videos.openPlayers == 0 }
    }

    /** The microphone is a device: a capture that writes a few bytes stands in for it. */
    /** Launches, with the microphone granted, recording a fixed take, and opens the chat with Ada. */
    private fun openChatWithAMicrophone() {
        // RECORD_AUDIO is granted through the application's shadow before launch, so recording
        // starts without a permission prompt.
        Shadows.shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        launch(me)
        shown().messaging.let { messaging ->
            val inert = ChatMediaKit.inert(File(context.cacheDir, "scratch"))
            // The kit is swapped after launch, keeping the inert kit's scratch directory and
            // audio; the capture writes nothing on start and 2000 bytes of 1 to its file on stop,
            // reporting true both times.
            messaging.kit = ChatMediaKit(inert.scratch, {
                object : VoiceCapture {
                    var out: File? = null
                    override fun start(file: File, onLimit: () -> Unit, onInterrupted: () -> Unit) = true.also { out = file }
                    override fun stop() = true.also { out?.writeBytes(ByteArray(2_000) { 1 }) }
                }
            }, inert.audio)
        }
        press(R.string.messages_title)
        click("Ada")
    }

    /** Records a locked take with a tap, past the shortest take. */
    private fun recordAVoiceNote() {
        openChatWithAMicrophone()
        pressIcon(R.string.voice_record)
        waitFor(hasContentDescription(text(R.string.voice_stop)))
        Thread.sleep(1_100)
    }

    @Test
    fun aHeldMicSendsOnReleaseAndNothingWhenSlidLeft() {
        openChatWithAMicrophone()
        val mic = compose.onNode(hasContentDescription(text(R.string.voice_record)))
        // hold presses without releasing, advances the compose clock 500 ms so the slide hint
        // appears, then waits 1.1 s of real time.
        val hold = {
            mic.performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(500)
            waitFor(text(R.string.voice_slide_hint))
            Thread.sleep(1_100)
        }
        val sent = { chat.messages.count { message -> message.mediaId?.let { server.state.media[it]?.kind } == "audio" } }
        hold()
        // Moving left by twice the button's width before release must discard the take, so only
        // the second, in-place release sends.
        mic.performTouchInput { moveBy(Offset(-width * 2f, 0f)); up() }
        waitGone(text(R.string.voice_slide_hint))
        hold()
        mic.performTouchInput { up() }
        onScreen { sent() > 0 }
        waitGone(text(R.string.messages_sending))
        // Counted under the lock, exactly one audio message must exist, so the slid-away take was
        // never sent.
        assertEquals(1, synchronized(server.state) { sent() })
    }

    @Test
    fun aVoiceNoteIsRecordedAndSent() {
        recordAVoiceNote()
        pressIcon(R.string.voice_stop)
        pressIcon(R.string.voice_send)
        onScreen { chat.messages.any { message -> message.mediaId?.let { server.state.media[it]?.kind } == "audio" } }
    }

    @Test
    fun anIncomingCallStopsTheVoiceNoteBeingRecorded() {
        recordAVoiceNote()
        // Waits until my live socket is registered, so the call reaches the app while it is
        // recording.
        onScreen { server.state.live.any { it.userId == me.id } }
        server.state.startCall(ada, me, video = false)
        waitFor(text(R.string.voice_busy))
        // The recording stops with voice_busy, and the take is kept, with send still offered.
        waitFor(hasContentDescription(text(R.string.voice_send)))
    }
}
