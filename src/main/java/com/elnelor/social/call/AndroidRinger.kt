/*
 * Plays the default ringtone and vibrates in the repeating VIBRATION pattern, each gated by the
 * device ringer mode, until stop silences them. In normal mode both run, in vibrate mode only the
 * vibration, and in silent mode neither. The ringtone is kept in a field so stop can end it, while
 * the vibrator is looked up again on every use.
 */
package com.elnelor.social.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/** Rings and vibrates for an incoming call until [stop] is called. */
internal class AndroidRinger(
    private val context: Context,
) : CallRinger {
    private var ringtone: Ringtone? = null

    private val vibrator: Vibrator?
        get() = context.getSystemService(Vibrator::class.java)

    override fun start() {
        val ringerMode = context.getSystemService(AudioManager::class.java).ringerMode
        // The ringtone honours the silent/vibrate switch; the vibration does too.
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // getRingtone may return null, in which case nothing plays and the field stays null
            // for stop to skip.
            ringtone =
                RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
                    audioAttributes =
                        AudioAttributes
                            .Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    // Looping exists only from Android 9; earlier versions play the ringtone once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    play()
                }
        }
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            // Repeat index 1 loops from the first 800 ms pulse, so the zero initial delay is not
            // repeated.
            vibrator?.vibrate(VibrationEffect.createWaveform(VIBRATION, 1))
        }
    }

    override fun stop() {
        ringtone?.stop()
        ringtone = null
        vibrator?.cancel()
    }
}
