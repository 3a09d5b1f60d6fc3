package com.elnelor.social.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/** FCM is wired in only when this build carries an app id and sender id. */
object Firebase {
    /**
     * Both ids must be set (non-empty, not the placeholders) for FCM to be set up; otherwise the
     * build runs without push.
     */
    val configured get() = listOf("YOUR_FCM_APP_ID", "YOUR_FCM_SENDER_ID").none { it.isEmpty() || it.startsWith("YOUR_") }

    /** False when FCM is not configured. */
    fun start(context: Context): Boolean {
        if (!configured) return false
        // initializeApp is called only when no FirebaseApp exists yet, so repeated calls to start
        // are harmless.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FCM_APP_ID")
                    .setApiKey("YOUR_FCM_API_KEY")
                    .setProjectId("YOUR_FCM_PROJECT_ID")
                    .setGcmSenderId("YOUR_FCM_SENDER_ID")
                    .build(),
            )
        }
        return true
    }
}
