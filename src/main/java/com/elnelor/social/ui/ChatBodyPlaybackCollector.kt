/*
 * On each true value, stops playback first, then stops recording into preview with the voice_busy
 * reason.
 */
package com.elnelor.social.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ChatBodyPlaybackCollector(
    private val chat: ChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            chat.playback.stop()
            chat.recording.stopToPreview("voice_busy")
        }
    }
}
