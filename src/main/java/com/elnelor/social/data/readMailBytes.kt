package com.elnelor.social.data

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads at most limit + 1 bytes, so a result longer than limit tells the caller the stream was
 * over the limit without reading all of it.
 */
fun InputStream.readMailBytes(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (out.size() <= limit) {
        val read = read(buffer, 0, minOf(buffer.size, limit + 1 - out.size()))
        if (read < 0) break
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}
