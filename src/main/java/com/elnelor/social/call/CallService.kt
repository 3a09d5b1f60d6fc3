/*
 * Keeps the call in a foreground service with a low-importance ongoing notification; tapping it
 * opens the app, and its end action starts this same service with ACTION_HANG_UP. A hang-up start
 * or the app's task being removed runs the static onHangUp callback, which the caller sets before
 * starting the service and clears before stopping it. Any other start promotes the service to the
 * foreground, typed as microphone on Android 11 and later, and stops it if the system refuses.
 * Starts are not sticky, so the system does not recreate the service after killing it.
 */
package com.elnelor.social.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.elnelor.social.R
import com.elnelor.social.i18n.L10n

/**
 * Runs as a foreground service (microphone type on Android 11+) for the
 * call's duration, with an ongoing notification offering an "end" action.
 */
class CallService : Service() {
    /**
     * The callback lives on the companion, so it outlives any one service instance and must be
     * cleared when the call ends.
     */
    companion object {
        // Hang-up callback set by the live call.
        var onHangUp: (() -> Unit)? = null

        private const val CHANNEL = "calls"
        private const val NOTIFICATION_ID = 7301
        private const val ACTION_HANG_UP = "com.elnelor.social.call.HANG_UP"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // The end action reuses this start path: it runs the callback and returns without
        // promoting, leaving the service's foreground state as it was.
        if (intent?.action == ACTION_HANG_UP) {
            onHangUp?.invoke()
            return START_NOT_STICKY
        }
        try {
            // Type 0 before Android 11 lets the same ServiceCompat call work where typed
            // foreground services do not exist.
            val type =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    0
                }
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), type)
        } catch (e: RuntimeException) {
            // The system may refuse the foreground promotion; stop rather than crash.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        // Creating a channel that already exists changes nothing, so this can run on every
        // promotion.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, L10n.text(R.string.call_notification_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // Null when the package has no launch intent, leaving the notification without a tap
        // action.
        val open =
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                PendingIntent.getActivity(
                    this,
                    0,
                    it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        return Notification
            .Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(L10n.text(R.string.call_notification_title))
            .setContentText(L10n.text(R.string.call_notification_text))
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(
                Notification.Action
                    .Builder(
                        null,
                        L10n.text(R.string.call_end),
                        PendingIntent.getService(
                            this,
                            1,
                            Intent(this, CallService::class.java).setAction(ACTION_HANG_UP),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    ).build(),
            ).build()
    }

    // Swiping the app away ends the call.
    override fun onTaskRemoved(rootIntent: Intent?) {
        onHangUp?.invoke()
        // Stopping here as well means the service does not outlive the removed task even if the
        // callback does not stop it.
        stopSelf()
    }
}
