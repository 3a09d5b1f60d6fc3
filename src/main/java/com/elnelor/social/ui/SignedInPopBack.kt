package com.elnelor.social.ui

import androidx.navigation.NavHostController

/**
 * Callback that leaves the current screen by popping the back stack once.
 */
private class SignedInPopBack(private val controller: NavHostController) : () -> Unit {
    override fun invoke() {
        controller.popBackStack()
    }
}
