package com.elnelor.social.call

/** Where a call is in its lifecycle. */
enum class CallPhase {
    /**
     * No call; this is the resting state before and after a call.
     */
    IDLE,

    PLACING,

    INVITING,

    RINGING,

    INCOMING,

    CONNECTING,

    ACTIVE,

    RECONNECTING,

    ENDED,
}
