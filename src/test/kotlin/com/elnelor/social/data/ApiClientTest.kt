/*
 * Tests the client that newApiClient builds against a StandInServer, whose address is passed on
 * through the elnelor.api.url system property. The token lambda returns the mutable token field,
 * so the tests sign in and out just by assigning it. refusal turns a failing call into its
 * ApiException so that status and code can be checked.
 */
package com.elnelor.social.data

import com.elnelor.social.stubs.StandInServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The merged client, built as the app builds it, against the stand-in server over mutual TLS. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = StandInServer()
    private var token: String? = null
    private val api = run {
        // The address has to be in the property before newApiClient runs, because both happen in
        // this one initializer.
        System.setProperty("elnelor.api.url", server.start())
        newApiClient(RuntimeEnvironment.getApplication()) { token }
    }

    @After
    fun stop() {
        server.close()
        // Clearing the property stops this server's address from reaching the client of the next
        // test.
        System.clearProperty("elnelor.api.url")
    }

    /**
     * If the block succeeds, exceptionOrNull gives null and the cast throws, so an expected
     * refusal that never comes still fails the test. A failure that is not an ApiException also
     * fails the cast.
     */
    private fun refusal(block: suspend () -> Unit): ApiException =
        runBlocking { runCatching { block() }.exceptionOrNull() as ApiException }

    @Test
    fun registerSignInAndTheAccountNeedsAToken() = runBlocking {
        val registered = api.register("ada@example.org", "ada_l", "Ada", "correct horse", "")
        // The token is still null here, so me is refused with 401 even though registration
        // succeeded.
        assertEquals(401, refusal { api.me() }.status)
        token = registered.token
        assertEquals("ada_l", api.me().username)
        token = null
        assertEquals("invalid_credentials", refusal { api.login("ada_l", "wrong password") }.code)
        assertEquals("username_taken", refusal { api.register("b@example.org", "ada_l", "B", "correct horse", "") }.code)
        val signedIn = api.login("ada@example.org", "correct horse")
        assertEquals(registered.account.id, signedIn.account.id)
    }

    @Test
    fun photoUploadReportsProgressAndIsServedBack() = runBlocking {
        token = api.register("ada@example.org", "ada_l", "Ada", "correct horse", "").token
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val progress = mutableListOf<Float>()
        val media = api.uploadMedia("upload-1", png) { progress += it }
        assertTrue(progress.isNotEmpty() && progress.last() == 1f)
        // The "large" size gives back exactly the bytes that were uploaded.
        assertArrayEquals(png, api.photo(media.id, "large"))
    }
}
