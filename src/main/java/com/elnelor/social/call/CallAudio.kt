package com.elnelor.social.call

/**
 * The call's audio routing and focus: voice-communication mode,
 * speaker/earpiece routing, and audio focus for the duration of the call.
 */
interface CallAudio {
    /**
     * Take the channel. [onFocus] reports later focus changes: `true` when
     * focus is gained, `false` otherwise.
     */
    fun acquire(
        video: Boolean,
        onFocus: (Boolean) -> Unit,
    )

    /**
     * True routes to the loudspeaker, false back to the default device.
     */
    fun setSpeaker(on: Boolean)

    fun release()
}
