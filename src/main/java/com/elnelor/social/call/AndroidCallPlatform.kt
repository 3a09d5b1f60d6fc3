/*
 * Supplies the Android ringer, audio, foreground service and a fresh WebRTC engine to the call
 * code, and answers permission and push questions. The relay-only choice lives in the private
 * "calls" preferences, so it survives restarts and reads false until set. Push ringing is not
 * stored: every read asks pushReady, which by default says no.
 */
package com.elnelor.social.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.elnelor.social.push.Notices

// Vibration waveform: no initial delay, then 800 ms on / 800 ms off,
// repeated from index 1 until cancelled.
internal val VIBRATION = longArrayOf(0, 800, 800)

/** The Android [CallPlatform]: WebRTC media plus the system ringer and audio. */
class AndroidCallPlatform(
    private val context: Context,
    private val pushReady: () -> Boolean = { false },
) : CallPlatform {
    override val audio: CallAudio = AndroidCallAudio(context)
    override val ringer: CallRinger = AndroidRinger(context)
    override val foreground: CallForeground = AndroidCallForeground(context)
    // A getter, not a stored value, so each read reflects pushReady's answer at that moment.
    override val pushRings: Boolean get() = pushReady()

    override fun clearNotice(callId: String) {
        Notices.cancelCall(context, callId)
    }

    private val preferences = context.getSharedPreferences("calls", Context.MODE_PRIVATE)
    override var relayOnly: Boolean
        get() = preferences.getBoolean("relay_only", false)
        set(value) = preferences.edit { putBoolean("relay_only", value) }

    // Each call gets its own WebRtcMedia on the same context.
    override fun newMedia(): CallMedia = WebRtcMedia(context)

    override fun hasMicrophone() = granted(Manifest.permission.RECORD_AUDIO)

    override fun hasCamera() = granted(Manifest.permission.CAMERA)

    // True only for PERMISSION_GRANTED; a denied permission and one never asked for both count as
    // absent.
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
}
