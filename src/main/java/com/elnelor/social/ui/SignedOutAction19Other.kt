package com.elnelor.social.ui

/**
 * Same behaviour as SignedOutAction19, kept as a separate callback instance.
 */
private class SignedOutAction19Other(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.signedOut()
}
