package com.elnelor.social.ui

import androidx.navigation.NavHostController

/**
 * Back action for the list screen; pops one back-stack entry.
 */
internal class ListPopBack(private val controller: NavHostController) : () -> Unit {
    override fun invoke() {
        controller.popBackStack()
    }
}
