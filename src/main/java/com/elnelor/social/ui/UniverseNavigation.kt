/*
 * Carries the current tab plus one callback for each navigation destination.
 */
package com.elnelor.social.ui

data class UniverseNavigation(
    val current: MainTab,
    val feed: () -> Unit,
    val discover: () -> Unit,
    val compose: () -> Unit,
    val messages: () -> Unit,
    val profile: () -> Unit,
    val mail: () -> Unit,
)
