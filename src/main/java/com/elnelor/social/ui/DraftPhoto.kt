package com.elnelor.social.ui

import java.io.File

/** a photo or video file of a draft; durationMs is set for videos when known **/
data class DraftPhoto(val file: File, val video: Boolean = false, val durationMs: Int? = null)
