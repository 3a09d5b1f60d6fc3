package com.elnelor.social.ui

import java.io.File

/** What the recorder hands back. */
data class RecordedVoice(val file: File, val durationMs: Int)
