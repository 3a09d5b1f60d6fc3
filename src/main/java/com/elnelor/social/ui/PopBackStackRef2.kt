package com.elnelor.social.ui

import androidx.navigation.NavHostController

private class PopBackStackRef2(
    private val receiver: NavHostController,
) {
    /**
     * Returns Unit, so the Boolean from popBackStack is dropped.
     */
    operator fun invoke() {
        receiver.popBackStack()
    }
}
