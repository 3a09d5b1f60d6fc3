package com.elnelor.social.ui

/**
 * Function object that forwards a sign-out to the shared view model; it holds no state of its own.
 */
private class BroadcastSignedOut(private val model: AppViewModel) : () -> Unit {
    override fun invoke() {
        model.signedOut()
    }
}
