package com.elnelor.social.call

import com.elnelor.social.data.IceServerInfo

/**
 * What the media engine needs to open a call: whether it has [video], the ICE
 * servers and the relay-only policy.
 */
class CallMediaConfig(
    val video: Boolean,
    val iceServers: List<IceServerInfo>,
    val relayOnly: Boolean,
)
