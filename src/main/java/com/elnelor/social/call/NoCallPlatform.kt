package com.elnelor.social.call

/**
 * Platform for builds that carry no calling media: audio, ringer and
 * foreground are inert, and `newMedia()` fails.
 */
object NoCallPlatform : CallPlatform {
    /**
     * This flag is writable, but nothing in this object reads it.
     */
    override var relayOnly: Boolean = false
    /**
     * error() throws IllegalStateException on every call, so this platform never produces media.
     */
    override fun newMedia(): CallMedia = error("this build has no call media")
    override fun hasCamera() = false
    override fun hasMicrophone() = false
    override val audio = object : CallAudio {
        override fun acquire(video: Boolean, onFocus: (Boolean) -> Unit) {}
        override fun setSpeaker(on: Boolean) {}
        override fun release() {}
    }
    override val ringer = object : CallRinger {
        override fun start() {}
        override fun stop() {}
    }
    override val foreground = object : CallForeground {
        // onHangUp is dropped and never invoked, so no hang-up can come from here.
        override fun start(onHangUp: () -> Unit) {}
        override fun stop() {}
    }
}
