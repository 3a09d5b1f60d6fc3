/*
 * Runs pushes through PushHandler against the StandInServer and reads the results back from
 * Robolectric's NotificationManager shadow. The users me and ada are created in the server state
 * as the test object is built. start signs me in, sets the API address and builds the handler with
 * a client factory, then sets the registration id that each push carries under "r" and grants
 * POST_NOTIFICATIONS. Each test sends a data map keyed by "t" for the type, then checks the
 * PushResult and the notification posted under a tag equal to the conversation, activity or call
 * id.
 */
package com.elnelor.social.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.elnelor.social.data.newApiClient
import com.elnelor.social.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes through PushHandler against the stand-in server, read back from the system's notifications. */
@RunWith(RobolectricTestRunner::class)
class PushHandlerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val server = StandInServer()
    private val store = PushStore(context)
    private val me = server.state.addUser("me@example.com", "me_me", "Me", "password1")
    private val ada = server.state.addUser("ada@example.com", "ada", "Ada", "password1")
    private lateinit var handler: PushHandler

    @Before
    fun start() {
        // The factory given to PushHandler builds its client only when it is called, and by then
        // this property is set.
        System.setProperty("elnelor.api.url", server.start())
        val token = server.state.signIn(me)
        handler = PushHandler(context, store) { newApiClient(context) { token } }
        // This value must equal the "r" entry that handle adds to every push.
        store.registrationId = "registration-1"
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() = server.close()

    /**
     * Every push begins with r=registration-1, and the pairs given by the test follow it.
     */
    private fun handle(vararg data: Pair<String, String>) = runBlocking { handler.handle(mapOf("r" to "registration-1", *data)) }

    /**
     * Notifications are tagged with the id of what they show, so each test filters by that tag.
     */
    private fun shown(tag: String): List<StatusBarNotification> = manager.activeNotifications.filter { it.tag == tag }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun theAppStartCreatesTheChannels() {
        assertEquals(
            mapOf(
                "messages" to "Messages", "calls_incoming" to "Calls", "calls_missed" to "Missed calls",
                "activity" to "Activity", "email" to "Email",
            ),
            shadowOf(manager).notificationChannels.associate { it.id to it.name.toString() },
        )
    }

    @Test
    fun aMessageIsShownUntilItIsReadElsewhere() {
        val chat = server.state.conversation(me, ada)
        server.state.send(chat, me, "hello")
        server.state.send(chat, ada, "hi there")
        server.state.send(chat, ada, "are you free?")
        // The "s" value 3 matches the third message sent. The notice lists only Ada's two
        // messages, not the "hello" that me sent.
        assertEquals(PushResult.SHOWN, handle("t" to "message", "c" to chat.id, "s" to "3"))
        val notice = shown(chat.id).single().notification
        assertEquals("messages", notice.channelId)
        assertEquals("Ada", notice.title)
        assertEquals(
            listOf("hi there", "are you free?"),
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notice)!!.messages.map { it.text.toString() },
        )
        // The content intent carries the chat link in the form that NoticeTarget.from parses.
        assertEquals("elnelor-notice://chat/${chat.id}", shadowOf(notice.contentIntent).savedIntent.dataString)
        assertEquals(listOf(chat.id), Notices.shownConversations(context).toList())

        // A read push for the same conversation and s removes the message notice.
        assertEquals(PushResult.CLEARED, handle("t" to "read", "c" to chat.id, "s" to "3"))
        assertTrue(shown(chat.id).isEmpty())
    }

    @Test
    fun anActivityItemIsShown() {
        val like = server.state.notify(me, "like", ada)
        assertEquals(PushResult.SHOWN, handle("t" to "activity", "n" to like.id))
        val notice = shown(like.id).single().notification
        assertEquals(listOf("activity", "New activity", "Ada liked your post"), listOf(notice.channelId, notice.title, notice.text))
        assertEquals("elnelor-notice://activity/${like.id}", shadowOf(notice.contentIntent).savedIntent.dataString)
    }

    @Test
    fun aCallRingsAndBecomesMissedWhenTheCallerHangsUp() {
        val call = server.state.startCall(ada, me, video = true)
        assertEquals(PushResult.SHOWN, handle("t" to "call", "id" to call.id))
        // The server was told this device rings.
        assertEquals("ringing", call.state)
        val ringing = shown(call.id).single().notification
        assertEquals(listOf("calls_incoming", "Ada", "Incoming video call"), listOf(ringing.channelId, ringing.title, ringing.text))
        // The full-screen intent opens the call with answer=0, which NoticeTarget reads as not
        // answering.
        assertEquals("elnelor-notice://call/${call.id}?answer=0", shadowOf(ringing.fullScreenIntent).savedIntent.dataString)
        // Decline is a broadcast to CallActionReceiver with the DECLINE action and the call id as
        // the first path segment of its data.
        val decline = shadowOf(ringing.actions.single { it.title == "Decline" }.actionIntent)
        assertTrue(decline.isBroadcast)
        assertEquals(CallActionReceiver.DECLINE, decline.savedIntent.action)
        assertEquals(call.id, decline.savedIntent.data!!.pathSegments[0])
        assertEquals(CallActionReceiver::class.java.name, decline.savedIntent.component!!.className)

        server.state.endCall(call, "cancelled")
        // After the caller cancels, the call_state push leaves exactly one notice under the call's
        // tag, and it is now on the missed-calls channel.
        assertEquals(PushResult.MISSED, handle("t" to "call_state", "id" to call.id))
        val missed = shown(call.id).single().notification
        assertEquals(listOf("calls_missed", "Missed call", "Ada"), listOf(missed.channelId, missed.title, missed.text))
    }
}
