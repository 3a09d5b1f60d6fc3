package com.elnelor.social.live

/**
 * Phases of the watch screen. WATCHING is the phase in which the stream is shown.
 */
enum class WatchPhase {
    /** Joining the stream. */
    CONNECTING,
    /** Connected and rendering the stream. */
    WATCHING,
    /** The host is off-air for now. */
    BROADCASTER_AWAY,
    /** Our own connection dropped and is being re-established. */
    RECONNECTING,
    /** The host paused the stream. */
    PAUSED,
    /** The broadcast ended. */
    ENDED,
    /** The host kicked this viewer. */
    KICKED,
    /** The stream no longer exists. */
    GONE,
    /** The room is full. */
    FULL,
    /** A permanent join failure. */
    FAILED,
    /** The broadcaster left the stream for a call. */
    LEFT_FOR_CALL,
}
