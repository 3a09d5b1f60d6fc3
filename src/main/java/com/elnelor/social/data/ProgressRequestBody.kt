/*
 * Sends a byte array in UPLOAD_CHUNK slices, flushing and reporting the fraction sent after each
 * one.
 */
package com.elnelor.social.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Writes an in-memory body in chunks, reporting progress after each one.
 */
internal class ProgressRequestBody(
    private val bytes: ByteArray,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType() = "application/octet-stream".toMediaType()

    override fun contentLength() = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        var offset = 0
        while (offset < bytes.size) {
            // The last slice takes only the remainder, so 150000 bytes go out as 65536, 65536 and
            // 18928.
            val len = minOf(UPLOAD_CHUNK, bytes.size - offset)
            sink.write(bytes, offset, len)
            sink.flush()
            offset += len
            // Progress ends at exactly 1, and an empty array writes and reports nothing.
            onProgress(offset.toFloat() / bytes.size)
        }
    }
}
