package com.elnelor.social.ui

import com.elnelor.social.data.AuthResponse

/**
 * Second sign-in callback, identical in behaviour to SignedOutSignedIn.
 */
internal class SignedOutSignedInB(private val model: AppViewModel) : (AuthResponse) -> Unit {
    override fun invoke(response: AuthResponse) {
        model.signedIn(response)
    }
}
