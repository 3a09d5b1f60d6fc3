package com.elnelor.social.ui

/**
 * Same call as SignedOutRef; each call goes to this receiver only.
 */
private class SignedOutRef5(
    private val receiver: AppViewModel,
) {
    operator fun invoke() = receiver.signedOut()
}
