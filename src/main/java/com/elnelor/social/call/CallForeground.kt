package com.elnelor.social.call

/** Keeps the call in a foreground service with a system "end" action. */
interface CallForeground {
    /**
     * onHangUp is invoked from the notification's end action or when the task is removed.
     */
    fun start(onHangUp: () -> Unit)

    fun stop()
}
