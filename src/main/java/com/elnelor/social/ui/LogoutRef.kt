/*
 * Invoking this object calls logout on the AppViewModel it holds.
 */
package com.elnelor.social.ui

internal class LogoutRef(
    private val receiver: AppViewModel,
) {
    operator fun invoke() = receiver.logout()
}
