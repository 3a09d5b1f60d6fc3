/*
 * Checks notifications end to end against server.state: the in-app list reached from the home
 * bell, the push messaging service handling data messages, and notice links into MainActivity. A
 * session for me is saved before each test, so both the launched activity and the service start
 * signed in. messagingService grants the notification permission, starts the service and gives it
 * a device token, then returns the registration id PushStore kept. Pushes carrying that id are fed
 * to onMessageReceived directly, and their effects are read from the NotificationManager by tag
 * and from the server's push receipts.
 */
package com.elnelor.social

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.data.Visibility
import com.elnelor.social.data.newApiClient
import com.elnelor.social.push.ElnelorMessagingService
import com.elnelor.social.push.PushStore
import com.elnelor.social.stubs.text
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Notifications and push from the start: MainActivity, the messaging service and the call receiver against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AppTest() {
    private val me = server.state.addUser("me@example.com", "me_me", "Me", "password1")
    private val ada = server.state.addUser("ada@example.com", "ada", "Ada", "password1")

    /** Signed in before the app or the push service starts. */
    @Before
    fun signIn() {
        KeystoreSessionStore(context).save(server.state.signIn(me))
    }

    /** Through the home header's bell, on screen at the default 320 dp. */
    private fun openNotifications(bell: Int) {
        launch()
        waitFor(hasContentDescription(text(bell)))
        // The bell's description changes with its unread state, so the caller passes the one
        // expected; the first match must be at least 40 dp wide.
        compose.onAllNodes(hasContentDescription(text(bell)))[0].assertWidthIsAtLeast(40.dp)
        pressIcon(bell)
    }

    /** The push service as the system runs it, after it handed over the device token. */
    private fun messagingService(): Pair<ElnelorMessagingService, String> {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(ElnelorMessagingService::class.java)
        service.onNewToken("fcm-token")
        // registrationId!! fails the test if the token handover left no registration behind.
        return service to PushStore(context).registrationId!!
    }

    /**
     * The message carries only a data map, built from the given pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    /**
     * singleOrNull gives null when no active notice has the tag, and also when more than one does.
     */
    private fun shown(tag: String): Notification? =
        context.getSystemService(NotificationManager::class.java).activeNotifications.singleOrNull { it.tag == tag }?.notification

    @Test
    fun aLikeIsListedAndMarkAllReadClearsTheBadge() {
        server.state.notify(me, "like", ada)
        openNotifications(R.string.notifications_bell_unread)
        waitFor(hasText(text(R.string.notification_like, "Ada")))
        waitFor(hasText(text(R.string.notification_unread)))
        press(R.string.notifications_mark_all)
        waitGone(text(R.string.notification_unread))
        pressIcon(R.string.back)
        waitFor(hasContentDescription(text(R.string.notifications_title)) and hasClickAction())
        // Every notification stored on the server must be read after mark-all.
        assertTrue(server.state.notifications.values.all { it.read })
    }

    /** The server, held, serves the count asked on coming to the front before the mark-all asked earlier. */
    @Test
    fun markAllReadEndsOnTheServersCountWhenACountIsServedFirst() {
        server.state.notify(me, "like", ada)
        openNotifications(R.string.notifications_bell_unread)
        waitFor(hasText(text(R.string.notification_unread)))
        // Holding the lock stalls the server, so the mark-all and the count asked on resuming both
        // wait; the 500 ms sleep gives both requests time to be sent before release.
        synchronized(server.state) {
            press(R.string.notifications_mark_all)
            scenario!!.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            Thread.sleep(500)
        }
        pressIcon(R.string.back)
        waitFor(hasContentDescription(text(R.string.notifications_title)) and hasClickAction())
    }

    @Test
    fun aMentionIsListedAndOpensThePost() {
        val token = server.state.signIn(ada)
        // The post is created through the API as Ada and mentions @me_me, so the mention notice
        // comes from the server's own handling.
        runBlocking { newApiClient(context) { token }.createPost("look up, @me_me", Visibility.PUBLIC, emptyList(), "post-1") }
        openNotifications(R.string.notifications_bell_unread)
        press(R.string.notification_mention, "Ada")
        waitFor(hasText("look up, @me_me"))
    }

    @Test
    fun aFollowRequestMadeWhileTheListIsOpenIsApproved() {
        openNotifications(R.string.notifications_title)
        waitFor(hasText(text(R.string.notifications_empty)))
        // Waits for my live socket, so the request arrives live while the list is open.
        eventually { server.state.live.any { it.userId == me.id } }
        server.state.requestFollow(ada, me)
        waitFor(hasText(text(R.string.notification_follow_request, "Ada")))
        press(R.string.privacy_accept)
        waitGone(text(R.string.privacy_accept))
        // follows must hold one pair, Ada following me, and the newest stored notification must
        // have kind follow_accept.
        assertEquals(setOf(ada.id to me.id), server.state.follows)
        assertEquals("follow_accept", server.state.notifications.values.last().kind)
    }

    @Test
    fun anActivityLinkOpensThePostItPointsToAndReadsIt() {
        val post = server.state.addPost(me, "my sunset photo")
        val like = server.state.notify(me, "like", ada).apply { postId = post.id }
        // An ACTION_VIEW intent with the notice link carrying the like's id opens the activity;
        // the post must show and the like end up read.
        scenario = ActivityScenario.launch(
            Intent(Intent.ACTION_VIEW, Uri.parse("elnelor-notice://activity/${like.id}"), context, MainActivity::class.java),
        )
        waitFor(hasText("my sunset photo"))
        eventually { like.read }
    }

    @Test
    fun aMessagePushShowsItsNoticeAndPostsAReceipt() {
        val chat = server.state.conversation(me, ada)
        server.state.send(chat, ada, "hi there")
        val (service, registration) = messagingService()
        // The push carries the registration from messagingService and push id push-1, which the
        // receipt echoes back.
        service.onMessageReceived(push("r" to registration, "t" to "message", "c" to chat.id, "s" to "1", "p" to "push-1"))
        assertEquals("Ada", shown(chat.id)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val receipt = server.state.pushReceipts.single()
        // The single receipt must report push-1 with result shown.
        assertEquals(listOf("push-1", "shown"), listOf(receipt.text("push"), receipt.text("result")))
    }

    @Test
    fun aPushForAnotherRegistrationIsDroppedWithoutAReceipt() {
        val chat = server.state.conversation(me, ada)
        server.state.send(chat, ada, "hi there")
        val (service, _) = messagingService()
        // With a registration other than this device's, the service records not_for_this_account,
        // shows nothing and posts no receipt.
        service.onMessageReceived(push("r" to "another-registration", "t" to "message", "c" to chat.id, "s" to "1", "p" to "push-1"))
        assertEquals("not_for_this_account", PushStore(context).lastResult)
        assertEquals(null, shown(chat.id))
        assertTrue(server.state.pushReceipts.isEmpty())
    }

    @Test
    fun theAppReadsThePushStatusAndSignOutUnregistersTheDevice() {
        messagingService()
        // After the token handover the server holds one push device, registered to me.
        assertEquals(setOf(me.id), server.state.pushDevices.values.toSet())
        launch()
        eventually { PushStore(context).serverEnabled }
        press(R.string.nav_me)
        press(R.string.nav_logout)
        // Signing out must remove that device from the server.
        eventually { server.state.pushDevices.isEmpty() }
    }

    @Test
    fun declineOnTheCallNoticeEndsTheCall() {
        val call = server.state.startCall(ada, me, video = false)
        val (service, registration) = messagingService()
        service.onMessageReceived(push("r" to registration, "t" to "call", "id" to call.id, "p" to "push-2"))
        // The decline action's PendingIntent is sent as a tap would send it; the call must end
        // with reason declined and its notice must be gone.
        shown(call.id)!!.actions.single { it.title == text(R.string.call_decline) }.actionIntent.send()
        eventually { call.state == "ended" }
        assertEquals("declined", call.endReason)
        assertEquals(null, shown(call.id))
    }
}
