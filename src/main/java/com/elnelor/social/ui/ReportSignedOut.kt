package com.elnelor.social.ui

/**
 * Sign-out callback for the report screen, delegating to the view model.
 */
internal class ReportSignedOut(private val model: AppViewModel) : () -> Unit {
    override fun invoke() {
        model.signedOut()
    }
}
