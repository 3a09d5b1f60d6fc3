/*
 * Wraps the model's signedIn method as a function object that takes an auth response.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.AuthResponse

internal class SignedOutSignedIn(private val model: AppViewModel) : (AuthResponse) -> Unit {
    override fun invoke(response: AuthResponse) {
        model.signedIn(response)
    }
}
