package com.elnelor.social.ui

import androidx.navigation.NavHostController

/**
 * Wraps popBackStack as a callback; its Boolean result is dropped.
 */
internal class PopBackStackAction30(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
