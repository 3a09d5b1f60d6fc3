/*
 * Handles the decline broadcast from an incoming-call notification by running the decline on a
 * background IO coroutine. goAsync keeps the broadcast alive until the finally block calls finish,
 * whether the decline returns or throws. The API client is built lazily from stored session
 * tokens, and when none are stored the provider yields null.
 */
package com.elnelor.social.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.data.newApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The Decline action on an incoming-call notification. Passes the call id
 * from the intent data to [PushHandler.decline].
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DECLINE) return
        // The call id is the first path segment of the intent data; an intent with no data or no
        // segments is dropped without work.
        val callId = intent.data?.pathSegments?.firstOrNull() ?: return
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val tokens = KeystoreSessionStore(context)
                val handler = PushHandler(context, PushStore(context)) {
                    tokens.load()?.let { t -> newApiClient(context) { t } }
                }
                handler.decline(callId)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val DECLINE: String = "com.elnelor.social.push.DECLINE"
    }
}
