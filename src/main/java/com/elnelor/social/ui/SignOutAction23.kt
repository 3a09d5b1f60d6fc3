package com.elnelor.social.ui

/**
 * Adapts the view model's sign-out to a plain no-argument callback.
 */
internal class SignOutAction23(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.signedOut()
    }
}
