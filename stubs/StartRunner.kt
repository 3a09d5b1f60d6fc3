// The start, for a machine without Android: starts the stand-in server, installs the keystore
// stand-in, points the app at the server, launches MainActivity under Robolectric, prints the text
// on screen and saves a screenshot to target/start.png. Calls run on the WebRTC stand-in (WebRtcStandIn.kt). Not a
// test: run it by name,
//   mvn -B test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
package com.elnelor.social.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.elnelor.social.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    instrumentedPackages = ["org.webrtc"],
    shadows = [ShadowSurfaceViewRenderer::class, ShadowSurfaceTextureHelper::class, ShadowCamera2Enumerator::class,
        ShadowPeerConnectionFactory::class, ShadowPeerConnectionFactoryBuilder::class, ShadowMediaStreamTrack::class, ShadowPeerConnection::class],
)
class StartRunner {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandInServer().use { server ->
            AndroidKeyStoreStandIn.install()
            System.setProperty("elnelor.api.url", server.start())
            ActivityScenario.launch(MainActivity::class.java).use {
                val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)
                compose.waitUntil(15_000) { compose.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty() }
                val shown = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                    .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
                println("On screen:\n  " + shown.joinToString("\n  "))
                val file = File("target/start.png")
                file.outputStream().use {
                    compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                println("Screenshot: ${file.absolutePath}")
            }
        }
    }
}
