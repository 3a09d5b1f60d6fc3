package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.ApiClient

/** Requests an email verification and flags it as sent. */
internal suspend fun sendVerificationEmail(api: ApiClient, verificationSent: MutableState<Boolean>) {
    // If this call throws, verificationSent stays unchanged, so no sent state is shown.
    api.sendEmailVerification()
    verificationSent.value = true
}
