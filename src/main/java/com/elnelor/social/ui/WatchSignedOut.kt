package com.elnelor.social.ui

/**
 * Sign-out callback for the watch screen; it only delegates to the model.
 */
private class WatchSignedOut(private val model: AppViewModel) : () -> Unit {
    override fun invoke() {
        model.signedOut()
    }
}
