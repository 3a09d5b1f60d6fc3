/*
 * Wraps viewModel.signedOut as a no-argument function value that callers can invoke.
 */
package com.elnelor.social.ui

internal class SignedOutAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.signedOut()
}
