package com.elnelor.social.ui

/**
 * Same call as SignedOutRef; each call goes to this receiver only.
 */
internal class SignedOutRef3(
    private val receiver: AppViewModel,
) {
    operator fun invoke() = receiver.signedOut()
}
