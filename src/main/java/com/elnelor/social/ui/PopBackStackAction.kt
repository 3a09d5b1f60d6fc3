/*
 * Adapts a NavHostController into a no-argument function that pops its back stack.
 */
package com.elnelor.social.ui

import androidx.navigation.NavHostController

internal class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
