/*
 * Compose effect cleanup that detaches a lifecycle observer and unregisters the battery receiver
 * from the given context.
 */
package com.elnelor.social.ui

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class PowerReceiverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val battery: BatteryPowerReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The receiver must still be registered on this context, otherwise unregisterReceiver
        // throws.
        context.unregisterReceiver(battery)
    }
}
