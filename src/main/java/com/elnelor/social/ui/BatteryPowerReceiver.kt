/*
 * Copies the system power-save mode into a Compose state each time a broadcast arrives.
 */
package com.elnelor.social.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.compose.runtime.MutableState

internal class BatteryPowerReceiver(
    private val saving: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val power = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A null context or missing PowerManager yields null here, which stores false.
        saving.value = power?.isPowerSaveMode == true
    }
}
