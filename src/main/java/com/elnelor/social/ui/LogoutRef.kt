package com.elnelor.social.ui

/**
 * Binds AppViewModel.logout so it can be passed without a lambda.
 */
private class LogoutRef(
    private val receiver: AppViewModel,
) {
    operator fun invoke() = receiver.logout()
}
