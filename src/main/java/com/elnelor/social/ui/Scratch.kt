package com.elnelor.social.ui

import java.io.File
import java.util.UUID

/**
 * Scratch directories under [root] for outgoing recordings and for voice
 * files being played.
 */
class Scratch(private val root: File) {

    /**
     * Created on every read, so deleting it through wipe() is harmless.
     */
    val outgoing: File
        get() = File(root, "outgoing").apply { mkdirs() }

    /** For a file being played, not recorded. */
    val playback: File
        get() = File(root, "voice-play").apply { mkdirs() }

    fun newOutgoing(extension: String): File =
        File(outgoing, "${UUID.randomUUID()}.$extension")

    /** Deletes both scratch directories and everything in them. */
    fun wipe() {
        // Paths rebuilt here rather than read from the getters, which would recreate the
        // directories.
        File(root, "outgoing").deleteRecursively()
        File(root, "voice-play").deleteRecursively()
    }
}
