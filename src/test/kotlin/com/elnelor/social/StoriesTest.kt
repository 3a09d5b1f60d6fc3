package com.elnelor.social

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.stubs.AndroidKeyStoreStandIn
import com.elnelor.social.stubs.StandInServer
import com.elnelor.social.stubs.StoredMedia
import com.elnelor.social.stubs.StoredStory
import com.elnelor.social.stubs.User
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The story strip, the reader and the composer: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoriesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = StandInServer()
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var ada: User
    private lateinit var bob: User

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("elnelor.api.url", server.start())
        ada = server.state.addUser("ada@example.org", "ada_l", "Ada", "correct horse")
        bob = server.state.addUser("bob@example.org", "bob_b", "Bob", "correct horse")
        server.state.follows += ada.id to bob.id
    }

    @After
    fun stop() {
        scenario?.close()
        server.close()
        System.clearProperty("elnelor.api.url")
    }

    private fun launch(user: User) {
        KeystoreSessionStore(context).save(server.state.signIn(user))
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** A published photo story of [author]. */
    private fun story(author: User): StoredStory {
        val out = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val media = StoredMedia(server.state.newId(), author.id, "photo", out.toByteArray(), 8, 8).also { server.state.media[it.id] = it }
        return StoredStory(server.state.newId(), author.id, server.state.newId()).also {
            it.mediaId = media.id
            it.publishedAt = Instant.now().toString()
            server.state.stories[it.id] = it
        }
    }

    private fun text(id: Int) = context.getString(id)

    private fun waitFor(matcher: SemanticsMatcher) = try {
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }

    private fun ring(name: String, seen: Boolean) = hasContentDescription(name) and
        SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, text(if (seen) R.string.ui_hik_yeyi_goruntule_izlendi_2f2405 else R.string.ui_hik_yeyi_goruntule_izlenmedi_fb23f6))

    @Test
    fun aFollowedUsersStoryShowsUnseenAndOpensTheReader() {
        story(bob)
        launch(ada)
        waitFor(ring("Bob", seen = false))
        compose.onNode(ring("Bob", seen = false)).performClick()
        waitFor(hasText("bob_b"))
    }
}
