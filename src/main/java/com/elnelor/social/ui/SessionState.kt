/*
 * Four exclusive session cases; only the signed-in case carries an account.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.Account

sealed interface SessionState {
    data object Loading : SessionState
    data object SignedOut : SessionState
    data object Offline : SessionState
    data class SignedIn(val account: Account) : SessionState
}
