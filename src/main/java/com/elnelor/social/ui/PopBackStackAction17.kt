package com.elnelor.social.ui

import androidx.navigation.NavHostController

/**
 * Pops one entry; does nothing visible when the back stack cannot pop.
 */
internal class PopBackStackAction17(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
