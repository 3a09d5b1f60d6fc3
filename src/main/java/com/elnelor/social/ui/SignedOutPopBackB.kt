package com.elnelor.social.ui

import androidx.navigation.NavHostController

/**
 * Another back action on the signed-out screen; behaves like SignedOutPopBack.
 */
internal class SignedOutPopBackB(private val controller: NavHostController) : () -> Unit {
    override fun invoke() {
        controller.popBackStack()
    }
}
