package com.elnelor.social.ui

import android.content.Context
import java.io.File

// The device facilities voice notes need, bundled behind one seam so an engine can run
// without Android. The real kit records and plays audio; the inert kit does neither.
class ChatMediaKit(
    val scratch: Scratch,
    val capture: () -> VoiceCapture,
    val audio: () -> AudioOut,
) {
    /**
     * capture and audio are factories, so each call yields a fresh recorder or player rather than
     * one shared instance.
     */
    companion object {
        // Gives nothing: no microphone, no speaker; opening audio always reports an error.
        fun inert(root: File = File(System.getProperty("java.io.tmpdir"), "elnelor-scratch")) =
            ChatMediaKit(
                Scratch(root),
                { object : VoiceCapture {
                    /**
                     * Returning false tells the caller no recording started, so neither callback
                     * will ever fire.
                     */
                    override fun start(file: File, onLimit: () -> Unit, onInterrupted: () -> Unit) = false
                    override fun stop() = false
                } },
                { object : AudioOut {
                    /**
                     * Fails synchronously: onError runs before open returns and onReady is never
                     * called.
                     */
                    override fun open(file: File, onReady: (Int) -> Unit, onDone: () -> Unit, onError: () -> Unit) = onError()
                    override fun play(speed: Float) {}
                    override fun pause() {}
                    override fun seek(ms: Int) {}
                    override fun position() = 0
                    override fun release() {}
                } },
            )

        /**
         * Capture gets the application context, so the recorder does not keep the given context
         * alive.
         */
        fun android(context: Context) = ChatMediaKit(
            Scratch(File(context.cacheDir, "chat")),
            { AndroidVoiceCapture(context.applicationContext) },
            { AndroidAudioOut() },
        )
    }
}
