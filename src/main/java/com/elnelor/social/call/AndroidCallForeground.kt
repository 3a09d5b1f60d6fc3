/*
 * Starts CallService in the foreground and passes it the hang-up callback through a static field;
 * stop clears that callback before stopping the service, so a late end action or task removal
 * finds nothing to call.
 */
package com.elnelor.social.call

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Runs [CallService] in the foreground for the duration of a call. */
internal class AndroidCallForeground(
    private val context: Context,
) : CallForeground {
    override fun start(onHangUp: () -> Unit) {
        CallService.onHangUp = onHangUp
        ContextCompat.startForegroundService(context, Intent(context, CallService::class.java))
    }

    override fun stop() {
        CallService.onHangUp = null
        context.stopService(Intent(context, CallService::class.java))
    }
}
