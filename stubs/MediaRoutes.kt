// Stand-in server endpoints for media (see StandInServer.kt): photo uploads under
// media/uploads/{crid} (PUT raw bytes, GET status, DELETE cancel) and media/{id}/{size} downloads.
package com.elnelor.social.stubs

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The Media object the app reads after an upload. */
fun StoredMedia.json(): JsonObject = buildJsonObject {
    put("id", id)
    put("width", width)
    put("height", height)
    put("kind", kind)
    put("state", state)
    mp4DurationMs(bytes)?.let { put("duration_ms", it) }
}

/** The length an MP4's movie header box (moov/mvhd) gives, in ms; null for bytes without one. */
private fun mp4DurationMs(bytes: ByteArray): Long? = runCatching {
    val data = ByteBuffer.wrap(bytes)
    // Where the content of the first box [type] among those from [start] to [end] begins.
    fun box(type: String, start: Int, end: Int): Int {
        var at = start
        while (String(bytes, at + 4, 4, Charsets.ISO_8859_1) != type) at += data.getInt(at).also { check(it >= 8 && at + it + 8 <= end) }
        return at + 8
    }
    val moov = box("moov", 0, bytes.size)
    val mvhd = box("mvhd", moov, moov - 8 + data.getInt(moov - 8))
    // Version 1 has 64-bit times and duration, version 0 32-bit ones; the timescale counts units a second.
    if (bytes[mvhd] == 1.toByte()) data.getLong(mvhd + 24) * 1000 / data.getInt(mvhd + 20)
    else (data.getInt(mvhd + 16).toLong() and 0xffffffffL) * 1000 / data.getInt(mvhd + 12)
}.getOrNull()

fun Routes.mediaRoutes() {
    // The client request id makes the upload idempotent: a repeated PUT answers with the first media.
    on("PUT", "media/uploads/{crid}") {
        val user = me()
        val key = user.id + "/" + path("crid")
        state.uploads[key]?.let { return@on json(state.media.getValue(it).json()) }
        val bytes = raw()
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: fail(400, "invalid_image")
        val media = StoredMedia(state.newId(), user.id, "photo", bytes, image.width, image.height)
        state.media[media.id] = media
        state.uploads[key] = media.id
        json(media.json())
    }
    on("GET", "media/uploads/{crid}") {
        val id = state.uploads[me().id + "/" + path("crid")] ?: fail(404, "not_found")
        json(state.media.getValue(id).json())
    }
    on("DELETE", "media/uploads/{crid}") {
        // Cancelling twice, or an upload that never arrived, is no error.
        val key = me().id + "/" + path("crid")
        state.cancelledUploads += key
        state.uploads.remove(key)?.let(state.media::remove)
        noContent()
    }
    // Photos come in "small" and "large"; audio and video under their kind's name.
    on("GET", "media/{id}/{size}") {
        me()
        val media = state.media[path("id")] ?: fail(404, "not_found")
        val size = path("size")
        if (if (media.kind == "photo") size != "small" && size != "large" else size != media.kind) fail(404, "not_found")
        binary(media.bytes, "application/octet-stream")
    }
}
