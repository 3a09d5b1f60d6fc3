package com.elnelor.social.call

import android.view.View

/**
 * The native engine behind a call: capture, encode, transport and the decode
 * views.
 *
 * Lifecycle: [start] the engine when media is accepted and [release] it when
 * the call ends.
 */
interface CallMedia {
    /** Open the microphone, and the camera when [config] asks for video. */
    fun start(
        config: CallMediaConfig,
        listener: CallMediaListener,
    )

    /**
     * Pass true to create an offer that restarts ICE, for recovering a dropped connection.
     */
    fun createOffer(iceRestart: Boolean)

    /**
     * kind names the description type, such as an offer or answer, together with its SDP text.
     */
    fun applyRemoteDescription(
        kind: String,
        sdp: String,
    )

    /**
     * payload carries one remote ICE candidate in the serialized form exchanged over signalling.
     */
    fun addRemoteCandidate(payload: String)

    fun setMicrophoneOn(on: Boolean)

    fun setCameraOn(on: Boolean)

    fun switchCamera()

    /** The remote media view. */
    fun remoteView(): View?

    /** The local preview. */
    fun localView(): View?

    /**
     * After release the engine and its views must not be used; ask the platform for a new one.
     */
    fun release()
}
