/*
 * Invoking this object calls signedOut on the AppViewModel it holds.
 */
package com.elnelor.social.ui

internal class SignedOutRef(
    private val receiver: AppViewModel,
) {
    operator fun invoke() = receiver.signedOut()
}
