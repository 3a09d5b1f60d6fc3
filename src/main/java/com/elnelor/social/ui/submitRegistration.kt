/*
 * Registers a new account from the form's current field values and passes the returned auth
 * response to the sign-in callback.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.AuthResponse

suspend fun submitRegistration(
    api: ApiClient,
    onSignedIn: (AuthResponse) -> Unit,
    emailState: MutableState<String>,
    usernameState: MutableState<String>,
    displayNameState: MutableState<String>,
    passwordState: MutableState<String>,
    countryState: MutableState<String>,
    phoneState: MutableState<String>,
) {
    // Country and phone are combined into one argument by joinPhone.
    val auth = api.register(
        emailState.value,
        usernameState.value,
        displayNameState.value,
        passwordState.value,
        joinPhone(
            countryState.value,
            phoneState.value,
        ),
    )
    // Reached only if register returns without throwing.
    onSignedIn(auth)
}
