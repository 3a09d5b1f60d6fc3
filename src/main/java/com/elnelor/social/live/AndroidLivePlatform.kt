/*
 * Supplies live engines and permission checks for Android. Each newBroadcast or newViewer call
 * builds a fresh LiveKitEngine, and the two differ only in the viewer flag.
 */
package com.elnelor.social.live

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** The Android live surface. Broadcaster and viewer each get their own LiveKit engine. */
class AndroidLivePlatform(private val context: Context) : LivePlatform {
    override fun newBroadcast(): LiveEngine = LiveKitEngine(context, viewer = false)

    override fun newViewer(): LiveEngine = LiveKitEngine(context, viewer = true)

    override fun hasCamera(): Boolean = granted(Manifest.permission.CAMERA)

    override fun hasMicrophone(): Boolean = granted(Manifest.permission.RECORD_AUDIO)

    /**
     * True only when the permission is granted now; denied or never-requested permissions read as
     * false.
     */
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
