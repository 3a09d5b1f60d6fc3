package com.elnelor.social.ui

import androidx.navigation.NavHostController

/**
 * A third back action on the signed-out screen, identical in behaviour.
 */
internal class SignedOutPopBackC(private val controller: NavHostController) : () -> Unit {
    override fun invoke() {
        controller.popBackStack()
    }
}
