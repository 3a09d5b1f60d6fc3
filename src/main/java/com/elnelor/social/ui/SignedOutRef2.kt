package com.elnelor.social.ui

/**
 * Same call as SignedOutRef; each call goes to this receiver only.
 */
internal class SignedOutRef2(
    private val receiver: AppViewModel,
) {
    operator fun invoke() = receiver.signedOut()
}
