package com.elnelor.social.call

/** Everything a call needs from the host platform. */
interface CallPlatform {
    val ringer: CallRinger
    val audio: CallAudio
    val foreground: CallForeground

    /** True when incoming calls can ring this device through push. */
    val pushRings: Boolean get() = false

    /** Dismiss the ringing notice for a call. A no-op by default. */
    fun clearNotice(callId: String) = Unit

    /** Use TURN relay candidates only. */
    var relayOnly: Boolean

    /** A fresh engine per call. */
    fun newMedia(): CallMedia

    fun hasMicrophone(): Boolean

    fun hasCamera(): Boolean
}
