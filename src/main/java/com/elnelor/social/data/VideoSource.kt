package com.elnelor.social.data

import java.io.InputStream

/** A video to upload: its size in bytes, and a fresh stream of its bytes on each open. */
interface VideoSource {
    val length: Long

    fun open(): InputStream
}
