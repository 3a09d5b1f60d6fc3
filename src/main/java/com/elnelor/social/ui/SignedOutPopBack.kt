package com.elnelor.social.ui

import androidx.navigation.NavHostController

/**
 * Back action on the signed-out screen; pops one back-stack entry.
 */
internal class SignedOutPopBack(private val controller: NavHostController) : () -> Unit {
    override fun invoke() {
        controller.popBackStack()
    }
}
