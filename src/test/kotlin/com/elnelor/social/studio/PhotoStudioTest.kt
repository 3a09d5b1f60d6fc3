/*
 * Drives the photo studio under Robolectric with native graphics, so bitmap pixels are really
 * drawn. A generated red and blue JPEG is rendered through StudioRenderer.export with altered
 * copies of StudioDoc, and the tests check sizes and pixel colours. The Compose screen is then
 * used for drawing, undo, redo, saving, stickers and the layer limit. opened loads a
 * StudioViewModel without the compose rule and idles the main looper until history appears. The
 * screen tests pass their own view model as session, so they can read and change its history
 * directly.
 */
package com.elnelor.social.studio

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.elnelor.social.i18n.L10n
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// ElnelorApplication is still on the staging list
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoStudioTest {
    /** The compose rule's host activity is in no manifest here, so it is registered first; the
     *  texts need L10n, which the application class would start. */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            L10n.initialize(context)
        }
    }

    @get:Rule(order = 1)
    val rule = createComposeRule()
    /**
     * This is declared after host but is only read when before() runs, and by then it is set.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A 300x200 JPEG, red on the left half and blue on the right. */
    private val photo: ByteArray = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).let { bitmap ->
        Canvas(bitmap).apply {
            // Red fills x 0 to 149 and blue fills x 150 to 299. The pixels the tests sample, such
            // as x 20 and x 280, lie well inside each half.
            drawColor(Color.RED)
            drawRect(150f, 0f, 300f, 200f, Paint().apply { color = Color.BLUE })
        }
        // JPEG at quality 95 does not keep colours exact, so the checks use the isRed and isBlue
        // thresholds instead of exact values.
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /**
     * open loads in the background and history stays null until it is done. The loop idles the
     * main looper every 5 ms for up to 10 s, and if that runs out, the history!! in the test
     * fails.
     */
    private fun opened(purpose: StudioPurpose) = StudioViewModel().also { vm ->
        vm.open(context, purpose) { photo }
        val end = System.currentTimeMillis() + 10_000
        while (vm.history == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun decode(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    /**
     * export needs vm.image, which is only there once opened has finished loading.
     */
    private fun export(vm: StudioViewModel, doc: StudioDoc) = decode(runBlocking { StudioRenderer.export(context, vm.image!!, doc) })
    private fun isRed(pixel: Int) = Color.red(pixel) > 180 && Color.blue(pixel) < 80
    private fun isBlue(pixel: Int) = Color.blue(pixel) > 180 && Color.red(pixel) < 80

    @Test
    fun cropsToTheRatioAndTurnsFlipsAndStraightens() {
        val avatar = opened(StudioPurpose.AVATAR)
        // AVATAR opens with a square crop, so 300x200 becomes 200x200 with red still on the left
        // and blue on the right.
        val square = export(avatar, avatar.history!!.doc)
        assertEquals(listOf(200, 200), listOf(square.width, square.height))
        assertTrue(isRed(square.getPixel(20, 100)) && isBlue(square.getPixel(180, 100)))

        val post = opened(StudioPurpose.POST)
        val doc = post.history!!.doc
        // studioFitCrop gives the largest 4:5 area in 300x200: the full height of 200 and 200 * 4
        // / 5 = 160 wide.
        val portrait = export(post, doc.copy(ratio = "4:5", crop = studioFitCrop(300, 200, "4:5")))
        assertEquals(listOf(160, 200), listOf(portrait.width, portrait.height))
        // quarter = 1 swaps the sides to 200x300 and moves the red left half to the top, which is
        // a clockwise turn.
        val turned = export(post, doc.copy(quarter = 1))
        assertEquals(listOf(200, 300), listOf(turned.width, turned.height))
        assertTrue(isRed(turned.getPixel(100, 20)) && isBlue(turned.getPixel(100, 280)))
        val flipped = export(post, doc.copy(flipX = true))
        // flipX mirrors left and right, so blue now starts at the left edge.
        assertTrue(isBlue(flipped.getPixel(20, 100)) && isRed(flipped.getPixel(280, 100)))
        // Straightening zooms in, so the corners stay covered by the photo.
        val straightened = export(post, doc.copy(angle = 10.0))
        assertEquals(listOf(300, 200), listOf(straightened.width, straightened.height))
        // Pixels two in from opposite corners still show photo colours after a 10° turn.
        assertTrue(isRed(straightened.getPixel(2, 2)) && isBlue(straightened.getPixel(297, 197)))
    }

    @Test
    fun filterAndToneChangeTheColours() {
        val vm = opened(StudioPurpose.POST)
        val doc = vm.history!!.doc
        // At x 50, in the red half, black and white leaves the three channels within 24 of each
        // other.
        val grey = export(vm, doc.copy(filter = "bw")).getPixel(50, 100)
        assertTrue(Math.abs(Color.red(grey) - Color.green(grey)) < 24 && Math.abs(Color.red(grey) - Color.blue(grey)) < 24)
        // At intensity 50 the red only partly fades. Red minus green lands between 40 and 200,
        // where full red would be near 255 and grey near 0.
        val half = export(vm, doc.copy(filter = "bw", intensity = 50.0)).getPixel(50, 100)
        assertTrue(Color.red(half) - Color.green(half) in 40..200)
        val plain = export(vm, doc).getPixel(250, 100)
        // Sampled in the blue half, a brightness of 100 raises red plus green by more than 60.
        val bright = export(vm, doc.copy(adjust = doc.adjust + ("brightness" to 100.0))).getPixel(250, 100)
        assertTrue(Color.red(bright) + Color.green(bright) > Color.red(plain) + Color.green(plain) + 60)
    }

    @Test
    fun strokesUndoRedoAndSaveThroughTheScreen() {
        val vm = StudioViewModel()
        var saved: ByteArray? = null
        // Passing vm as session lets the test inspect the same history that the screen edits.
        rule.setContent { PhotoStudio(photo, StudioPurpose.POST, onDone = { saved = it }, onCancel = {}, session = vm) }
        rule.waitUntil(10_000) { vm.history != null }
        rule.waitForIdle()
        val canvas = rule.onNodeWithContentDescription("Photo preview. Drag or pinch to adjust.")

        rule.onNodeWithText("Draw").performClick()
        // The swipe runs straight across the middle, from 30% to 70% of the preview's width.
        canvas.performTouchInput { swipe(center.copy(x = width * 0.3f), center.copy(x = width * 0.7f), 300) }
        rule.waitForIdle()
        val layer = vm.history!!.doc.layers.single()
        assertEquals("drawing", layer.kind)
        assertEquals("#1768AC", layer.strokes.single().color)

        rule.onNodeWithText("Undo").performClick()
        // Undo empties the drawing layer's strokes but leaves the layer itself in place.
        assertEquals(emptyList<StudioStroke>(), vm.history!!.doc.layers.single().strokes)
        rule.onNodeWithText("Redo").performClick()
        assertEquals(1, vm.history!!.doc.layers.single().strokes.size)

        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { saved != null }
        val out = decode(saved!!)
        // Saving keeps the photo's 300x200 size. Pixel 150,100 lies under the stroke, so it takes
        // the blue stroke colour.
        assertEquals(listOf(300, 200), listOf(out.width, out.height))
        val stroke = out.getPixel(150, 100)
        assertTrue(Color.blue(stroke) > Color.red(stroke) + 60 && Color.green(stroke) in 60..160)
    }

    @Test
    fun stickersAndTheLayerLimit() {
        val vm = StudioViewModel()
        rule.setContent { PhotoStudio(photo, StudioPurpose.POST, onDone = {}, onCancel = {}, session = vm) }
        rule.waitUntil(10_000) { vm.history != null }
        rule.onNodeWithText("Sticker").performClick()
        rule.onNodeWithText("Star").performClick()
        val history = vm.history!!
        assertEquals("star", history.doc.layers.single { it.kind == "sticker" }.sticker)
        val star = export(vm, history.doc).getPixel(150, 100)
        // The star is drawn at the centre with high red and green and low blue.
        assertTrue(Color.red(star) > 200 && Color.green(star) > 160 && Color.blue(star) < 120)

        // The layers are filled to StudioCatalog.maxLayers by committing straight to history,
        // without going through the screen.
        history.commit(history.doc.copy(layers = List(StudioCatalog.maxLayers) { StudioLayer(kind = "sticker", sticker = "bolt") }))
        rule.onNodeWithText("Star").performClick()
        // At the limit, a sticker pick shows this message instead of adding a layer, and Close
        // dismisses it.
        rule.onNodeWithText("You've reached the layer limit.").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Draw").performClick()
        rule.onNodeWithContentDescription("Photo preview. Drag or pinch to adjust.")
            .performTouchInput { swipe(center.copy(x = width * 0.3f), center.copy(x = width * 0.7f), 300) }
        rule.onNodeWithText("Drawing limit reached. Delete a drawing to add another.").assertExists()
        // The refused drawing leaves the layer count at the limit.
        assertEquals(StudioCatalog.maxLayers, vm.history!!.doc.layers.size)
    }
}
