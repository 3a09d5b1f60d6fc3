package com.elnelor.social.ui

/**
 * Sign-out callback for the list screen, delegating to the view model.
 */
internal class ListSignedOut(private val model: AppViewModel) : () -> Unit {
    override fun invoke() {
        model.signedOut()
    }
}
