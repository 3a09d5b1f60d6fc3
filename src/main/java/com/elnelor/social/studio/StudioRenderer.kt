package com.elnelor.social.studio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.core.graphics.PathParser
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes photos for the studio and renders a [StudioDoc] over them: quarter turns, flips and the
 * straighten angle, then the crop, then the filter and tone, then the layers.
 */
object StudioRenderer {
    /** Throws when the bytes are not an image the platform can decode. */
    suspend fun load(context: Context, bytes: ByteArray): StudioImage = withContext(Dispatchers.Default) {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }) ?: throw IllegalArgumentException("undecodable image")
        StudioImage(bitmap)
    }

    /** Renders the crop, its longer side at most maxSide pixels; never larger than the crop itself. */
    suspend fun render(context: Context, image: StudioImage, doc: StudioDoc, maxSide: Int): Bitmap = withContext(Dispatchers.Default) {
        val source = image.bitmap
        val (orientedW, orientedH) = studioDimensions(source.width, source.height, doc.quarter)
        val cropW = doc.crop.w * orientedW
        val cropH = doc.crop.h * orientedH
        val fit = min(1.0, maxSide / max(cropW, cropH))
        val w = max(1, (cropW * fit).roundToInt())
        val h = max(1, (cropH * fit).roundToInt())
        val radians = abs(doc.angle) * PI / 180.0
        // Straightening zooms in just enough that the turned photo still covers the whole frame.
        val cover = max(
            (orientedW * cos(radians) + orientedH * sin(radians)) / orientedW,
            (orientedW * sin(radians) + orientedH * cos(radians)) / orientedH,
        ).toFloat()
        val matrix = Matrix().apply {
            postTranslate(-source.width / 2f, -source.height / 2f)
            postRotate(doc.quarter * 90f)
            postScale(if (doc.flipX) -1f else 1f, if (doc.flipY) -1f else 1f)
            postRotate(doc.angle.toFloat())
            postScale(cover, cover)
            postTranslate(orientedW / 2f, orientedH / 2f)
            postTranslate((-doc.crop.x * orientedW).toFloat(), (-doc.crop.y * orientedH).toFloat())
            postScale((w / cropW).toFloat(), (h / cropH).toFloat())
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawBitmap(source, matrix, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
        val pixels = IntArray(w * h)
        out.getPixels(pixels, 0, w, 0, 0, w, h)
        studioPixels(pixels, w, h, doc)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        for (layer in doc.layers) drawLayer(canvas, layer, w, h)
        out
    }

    /** The full-size render as JPEG bytes. */
    suspend fun export(context: Context, image: StudioImage, doc: StudioDoc): ByteArray {
        val bitmap = render(context, image, doc, max(image.width, image.height))
        return withContext(Dispatchers.Default) {
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()
        }
    }

    private fun drawLayer(canvas: Canvas, layer: StudioLayer, w: Int, h: Int) {
        canvas.save()
        canvas.translate((layer.x * w).toFloat(), (layer.y * h).toFloat())
        canvas.rotate(layer.rotation.toFloat())
        canvas.scale(layer.scale.toFloat(), layer.scale.toFloat())
        when (layer.kind) {
            "drawing" -> {
                canvas.translate(-w / 2f, -h / 2f)
                // Each drawing gets its own buffer so the eraser clears only its strokes.
                canvas.saveLayer(null, null)
                for (stroke in layer.strokes) drawStroke(canvas, stroke, w, h)
                canvas.restore()
            }
            "sticker" -> {
                // The sticker's box spans size on each side of the centre, as the hit test does.
                val side = (2 * layer.size * w).toFloat()
                canvas.translate(-side / 2, -side / 2)
                canvas.scale(side / 24f, side / 24f)
                for ((data, color, line) in stickerArt[layer.sticker].orEmpty()) {
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        this.color = color.toInt()
                        style = if (line > 0f) Paint.Style.STROKE else Paint.Style.FILL
                        strokeWidth = line
                        strokeCap = Paint.Cap.ROUND
                    }
                    canvas.drawPath(PathParser.createPathFromPathData(data), paint)
                }
            }
            else -> {
                // About 0.7 of size per character, the width the hit test allows for.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor(layer.color)
                    textSize = (1.25 * layer.size * w).toFloat()
                    textAlign = Paint.Align.CENTER
                }
                canvas.drawText(layer.text, 0f, -(paint.ascent() + paint.descent()) / 2, paint)
            }
        }
        canvas.restore()
    }

    private fun drawStroke(canvas: Canvas, stroke: StudioStroke, w: Int, h: Int) {
        val first = stroke.points.firstOrNull() ?: return
        val path = Path()
        path.moveTo((first.x * w).toFloat(), (first.y * h).toFloat())
        // A single point still draws a dot through the round cap.
        for (point in stroke.points.drop(1).ifEmpty { listOf(first) }) path.lineTo((point.x * w).toFloat(), (point.y * h).toFloat())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = (stroke.width * w).toFloat()
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            if (stroke.erase) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) else color = Color.parseColor(stroke.color)
        }
        canvas.drawPath(path, paint)
    }

    /** Sticker art in a 24-unit box: path data, colour, and line width (0 fills the path). */
    private val stickerArt = mapOf(
        "planet" to listOf(
            Triple("M12 5a7 7 0 1 0 0 14 7 7 0 0 0 0-14z", 0xFF1768AC, 0f),
            Triple("M2 16.5a10.5 3.5 -25 1 0 20 -9 10.5 3.5 -25 1 0 -20 9z", 0xFFF2A541, 1.5f),
        ),
        "star" to listOf(Triple("M12 2l2.9 6.3 6.9.8-5.1 4.7 1.4 6.8L12 17.2l-6.1 3.4 1.4-6.8L2.2 9.1l6.9-.8z", 0xFFFFC83D, 0f)),
        "meteor" to listOf(
            Triple("M11 10L2 3M12 13L3 9M14 9L9 1", 0xFFF2A541, 1.5f),
            Triple("M15 9a5 5 0 1 0 0 10 5 5 0 0 0 0-10z", 0xFFE0693A, 0f),
        ),
        "galaxy" to listOf(
            Triple("M2 12a10 4 0 1 0 20 0 10 4 0 1 0-20 0z", 0xFF8E6CEF, 1.5f),
            Triple("M12 9.5a2.5 2.5 0 1 0 0 5 2.5 2.5 0 0 0 0-5z", 0xFFFFFFFF, 0f),
        ),
        "heart" to listOf(Triple("M12 20.5s-7.6-4.5-9.2-9.1C1.7 8 3.9 4.5 7.4 4.5c2 0 3.6 1 4.6 2.7 1-1.7 2.6-2.7 4.6-2.7 3.5 0 5.7 3.5 4.6 6.9-1.6 4.6-9.2 9.1-9.2 9.1z", 0xFFE53950, 0f)),
        "bolt" to listOf(Triple("M13 2L4 14h7l-1 8 9-12h-7z", 0xFFFFD23F, 0f)),
    )
}
