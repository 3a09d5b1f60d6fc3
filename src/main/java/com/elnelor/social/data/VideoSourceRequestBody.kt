/*
 * Sends a VideoSource with the same chunked read loop as the file upload, but stops with
 * TooLargeWhileSending once the running count passes the cap; UploadCallback maps that failure to
 * body_too_large.
 */
package com.elnelor.social.data

import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Streams a [VideoSource] as the request body, reporting progress as it goes.
 */
internal class VideoSourceRequestBody(
    private val source: VideoSource,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType() = "application/octet-stream".toMediaType()

    override fun contentLength() = source.length

    override fun writeTo(sink: BufferedSink) {
        source.open().use { input ->
            val buffer = ByteArray(UPLOAD_CHUNK)
            var sent = 0L
            while (true) {
                val len = input.read(buffer)
                if (len < 0) break
                sent += len
                // Abort as soon as the stream exceeds 100 MiB.
                if (sent > 104_857_600L) throw TooLargeWhileSending()
                sink.write(buffer, 0, len)
                sink.flush()
                // Progress is measured against the declared length, and a zero length skips
                // reporting.
                if (source.length > 0) onProgress(sent.toFloat() / source.length)
            }
        }
    }
}
