package com.elnelor.social.ui

import java.io.File

/**
 * The recorder: idle, recording (possibly locked), or holding a finished
 * recording to preview.
 */
sealed interface RecordState {
    /**
     * Idle and Recording hold no file; only Preview owns one.
     */
    data object Idle : RecordState
    data class Recording(val locked: Boolean) : RecordState
    data class Preview(val file: File, val durationMs: Int) : RecordState
}
