/*
 * Saves the current audio mode and speakerphone flag, then requests transient voice-communication
 * focus and switches to in-communication mode for the call. setSpeaker routes output through the
 * communication-device API on Android 12 and later, or through the speakerphone flag on older
 * versions. release undoes any routing, puts back the saved flag and mode, and drops the focus.
 * release restores only what acquire saved; without an earlier acquire it falls back to
 * MODE_NORMAL and speaker off.
 */
package com.elnelor.social.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Call audio mode and focus. [acquire] switches to
 * [AudioManager.MODE_IN_COMMUNICATION] and takes transient voice-communication
 * focus without delayed gain; [release] restores the previous mode and
 * speakerphone state and abandons the focus.
 */
internal class AndroidCallAudio(
    context: Context,
) : CallAudio {
    private val manager: AudioManager = context.getSystemService(AudioManager::class.java)
    private var focus: AudioFocusRequest? = null
    private var previousSpeaker = false
    private var previousMode = AudioManager.MODE_NORMAL

    override fun acquire(
        video: Boolean,
        onFocus: (Boolean) -> Unit,
    ) {
        // Saved before anything changes so release can restore what the call found; a second
        // acquire before release would save the call's own in-communication mode instead.
        previousMode = manager.mode
        previousSpeaker = manager.isSpeakerphoneOn
        val request =
            AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                ).setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener { result ->
                    onFocus(result == AudioManager.AUDIOFOCUS_GAIN)
                }.build()
        focus = request
        // The return value is ignored; later gains and losses arrive through the listener, which
        // reports true only for AUDIOFOCUS_GAIN and false for every loss or duck.
        manager.requestAudioFocus(request)
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    override fun setSpeaker(on: Boolean) {
        // Turning the speaker off clears the chosen device so the system picks its default route;
        // if no built-in speaker is listed, turning it on changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (on) {
                manager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let(manager::setCommunicationDevice)
            } else {
                manager.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = on
        }
    }

    /**
     * Clearing the communication device first undoes setSpeaker's Android 12+ routing; focus is
     * abandoned only if acquire stored a request, and clearing it makes a repeat release skip that
     * step.
     */
    override fun release() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.clearCommunicationDevice()
        }
        @Suppress("DEPRECATION")
        manager.isSpeakerphoneOn = previousSpeaker
        manager.mode = previousMode
        focus?.let(manager::abandonAudioFocusRequest)
        focus = null
    }
}
