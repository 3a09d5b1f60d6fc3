/*
 * Exposes a suspend helper that runs the reader held in currentRead.
 */
package com.elnelor.social.studio

import androidx.compose.runtime.State

internal suspend fun readCurrentBytes(currentRead: State<suspend () -> ByteArray>): ByteArray =
    currentRead.value()
