/*
 * Sends a file of caller-declared length in UPLOAD_CHUNK-sized reads, flushing each write so
 * progress follows bytes handed to the sink rather than bytes sitting in a buffer.
 */
package com.elnelor.social.data

import java.io.File
import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Streams a file as the request body, reporting progress as it goes.
 */
internal class FileRequestBody(
    private val length: Long,
    private val file: File,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType() = "application/octet-stream".toMediaType()

    override fun contentLength() = length

    override fun writeTo(sink: BufferedSink) {
        file.inputStream().use { input ->
            val buffer = ByteArray(UPLOAD_CHUNK)
            var sent = 0L
            while (true) {
                val len = input.read(buffer)
                if (len < 0) break
                sent += len
                sink.write(buffer, 0, len)
                sink.flush()
                // The fraction uses the declared length, not the file's real size, so a longer
                // file reports past 1, and a zero length reports nothing.
                if (length > 0) onProgress(sent.toFloat() / length)
            }
        }
    }
}
