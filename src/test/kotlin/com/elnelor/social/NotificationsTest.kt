package com.elnelor.social

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.push.ElnelorMessagingService
import com.elnelor.social.push.PushStore
import com.elnelor.social.stubs.AndroidKeyStoreStandIn
import com.elnelor.social.stubs.StandInServer
import com.elnelor.social.stubs.text
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Notifications and push from the start: MainActivity, the messaging service and the call receiver against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer()
    private val me = server.state.addUser("me@example.com", "me_me", "Me", "password1")
    private val ada = server.state.addUser("ada@example.com", "ada", "Ada", "password1")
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

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun waitFor(matcher: SemanticsMatcher) = try {
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        throw e
    }

    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        compose.onNode(matcher).performClick()
    }

    /** Polls what the app does off the UI (service, receiver) until [done]. */
    private fun eventually(done: () -> Boolean) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (synchronized(server.state) { done() }) return
            Thread.sleep(100)
        }
        throw AssertionError("condition not met")
    }

    private fun openNotifications(bell: Int) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click(hasContentDescription(text(bell)) and hasClickAction())
    }

    /** The push service as the system runs it, after it handed over the device token. */
    private fun messagingService(): Pair<ElnelorMessagingService, String> {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(ElnelorMessagingService::class.java)
        service.onNewToken("fcm-token")
        return service to PushStore(context).registrationId!!
    }

    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    private fun shown(tag: String): Notification? =
        context.getSystemService(NotificationManager::class.java).activeNotifications.singleOrNull { it.tag == tag }?.notification

    @Test
    fun aLikeIsListedAndMarkAllReadClearsTheBadge() {
        server.state.notify(me, "like", ada)
        openNotifications(R.string.notifications_bell_unread)
        waitFor(hasText(text(R.string.notification_like, "Ada")))
        waitFor(hasText(text(R.string.notification_unread)))
        click(hasText(text(R.string.notifications_mark_all)) and hasClickAction())
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text(R.string.notification_unread))).fetchSemanticsNodes().isEmpty() }
        click(hasContentDescription(text(R.string.back)))
        waitFor(hasContentDescription(text(R.string.notifications_title)) and hasClickAction())
        assertTrue(server.state.notifications.values.all { it.read })
    }

    @Test
    fun aFollowRequestMadeWhileTheListIsOpenIsApproved() {
        openNotifications(R.string.notifications_title)
        waitFor(hasText(text(R.string.notifications_empty)))
        eventually { server.state.live.any { it.userId == me.id } }
        server.state.requestFollow(ada, me)
        waitFor(hasText(text(R.string.notification_follow_request, "Ada")))
        click(hasText(text(R.string.privacy_accept)) and hasClickAction())
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text(R.string.privacy_accept))).fetchSemanticsNodes().isEmpty() }
        assertEquals(setOf(ada.id to me.id), server.state.follows)
        assertEquals("follow_accept", server.state.notifications.values.last().kind)
    }

    @Test
    fun anActivityLinkOpensThePostItPointsToAndReadsIt() {
        val post = server.state.addPost(me, "my sunset photo")
        val like = server.state.notify(me, "like", ada).apply { postId = post.id }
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
        service.onMessageReceived(push("r" to registration, "t" to "message", "c" to chat.id, "s" to "1", "p" to "push-1"))
        assertEquals("Ada", shown(chat.id)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val receipt = server.state.pushReceipts.single()
        assertEquals(listOf("push-1", "shown"), listOf(receipt.text("push"), receipt.text("result")))
    }

    @Test
    fun aPushForAnotherRegistrationIsDroppedWithoutAReceipt() {
        val chat = server.state.conversation(me, ada)
        server.state.send(chat, ada, "hi there")
        val (service, _) = messagingService()
        service.onMessageReceived(push("r" to "another-registration", "t" to "message", "c" to chat.id, "s" to "1", "p" to "push-1"))
        assertEquals("not_for_this_account", PushStore(context).lastResult)
        assertEquals(null, shown(chat.id))
        assertTrue(server.state.pushReceipts.isEmpty())
    }

    @Test
    fun theAppReadsThePushStatusAndSignOutUnregistersTheDevice() {
        messagingService()
        assertEquals(setOf(me.id), server.state.pushDevices.values.toSet())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        eventually { PushStore(context).serverEnabled }
        click(hasText(text(R.string.nav_me)) and hasClickAction())
        click(hasText(text(R.string.nav_logout)) and hasClickAction())
        eventually { server.state.pushDevices.isEmpty() }
    }

    @Test
    fun declineOnTheCallNoticeEndsTheCall() {
        val call = server.state.startCall(ada, me, video = false)
        val (service, registration) = messagingService()
        service.onMessageReceived(push("r" to registration, "t" to "call", "id" to call.id, "p" to "push-2"))
        shown(call.id)!!.actions.single { it.title == text(R.string.call_decline) }.actionIntent.send()
        eventually { call.state == "ended" }
        assertEquals("declined", call.endReason)
        assertEquals(null, shown(call.id))
    }
}
