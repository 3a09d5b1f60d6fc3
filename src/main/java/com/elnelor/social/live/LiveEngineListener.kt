/*
 * Events a LiveEngine session reports; every callback has an empty default, so implementers
 * override only what they need.
 */
package com.elnelor.social.live

interface LiveEngineListener {
    fun onConnected() {}
    fun onReconnecting() {}
    fun onNudge() {}
    fun onFocus(granted: Boolean) {}
    fun onPeerCamera(on: Boolean) {}
    fun onPeerVideo(present: Boolean) {}
    fun onDisconnected(reason: LiveDisconnect) {}
}
