/*
 * Runs a live media session on LiveKit types, either publishing the local microphone and camera or
 * watching a remote stream. A session starts with goOnAir or watch, which report events to the
 * given listener, and release ends it.
 */
package com.elnelor.social.live

import android.view.View

import io.livekit.android.room.track.TrackException

interface LiveEngine {
    /**
     * Publishing a track can throw LiveKit's PublishException, so callers must handle it.
     */
    @Throws(TrackException.PublishException::class)
    suspend fun goOnAir(url: String, token: String, microphone: Boolean, camera: Boolean, listener: LiveEngineListener)
    suspend fun watch(url: String, token: String, listener: LiveEngineListener)

    @Throws(TrackException.PublishException::class)
    suspend fun setMicrophone(on: Boolean)
    fun setCamera(on: Boolean)

    fun startPreview(front: Boolean)
    fun switchCamera(front: Boolean)

    fun setOutputMuted(muted: Boolean)
    fun localView(): View?
    fun remoteView(): View?

    fun release()
}
