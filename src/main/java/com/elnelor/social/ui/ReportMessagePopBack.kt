package com.elnelor.social.ui

import androidx.navigation.NavHostController

/**
 * Back action after reporting a message; pops one back-stack entry.
 */
private class ReportMessagePopBack(private val controller: NavHostController) : () -> Unit {
    override fun invoke() {
        controller.popBackStack()
    }
}
