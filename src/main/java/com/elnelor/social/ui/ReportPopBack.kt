package com.elnelor.social.ui

import androidx.navigation.NavHostController

/**
 * Back action for the report screen; pops one back-stack entry.
 */
internal class ReportPopBack(private val controller: NavHostController) : () -> Unit {
    override fun invoke() {
        controller.popBackStack()
    }
}
