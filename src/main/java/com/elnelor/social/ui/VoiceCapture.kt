/*
 * Abstracts voice recording to a file, with callbacks for limit and interruption.
 */
package com.elnelor.social.ui

import java.io.File

interface VoiceCapture {
    fun start(file: File, onLimit: () -> Unit, onInterrupted: () -> Unit): Boolean
    fun stop(): Boolean
}
