/*
 * Callbacks through which a media engine reports local SDP, ICE candidates, connection state, path
 * and errors.
 */
package com.elnelor.social.call

/** Engine-to-controller events. */
interface CallMediaListener {
    fun onLocalDescription(
        kind: String,
        sdp: String,
    )

    fun onLocalCandidate(payload: String)

    fun onConnection(state: MediaConnection)

    fun onPath(path: CallPath)

    fun onError()
}
