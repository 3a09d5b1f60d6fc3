package com.elnelor.social.ui

/**
 * Sign-out callback for the message report screen, delegating to the view model.
 */
private class ReportMessageSignedOut(private val model: AppViewModel) : () -> Unit {
    override fun invoke() {
        model.signedOut()
    }
}
