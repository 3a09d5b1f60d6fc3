/*
 * Sets the view model's capacity, then runs the polling loop each time the lifecycle reaches
 * RESUMED, pausing the view model whenever that loop ends.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun collectOrbit(
    vm: OrbitViewModel,
    capacity: Int,
    lifecycle: Lifecycle,
    showInner: MutableState<Boolean>,
    showOuter: MutableState<Boolean>,
    explore: MutableState<Boolean>
) {
    // This runs once per call, so resuming again does not reapply the capacity.
    vm.configureCapacity(capacity)
    // Poll only while resumed; pause the view model whenever polling stops.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // repeatOnLifecycle cancels this block when the lifecycle drops below RESUMED, so the
        // finally below runs on cancellation as well as on failure.
        try {
            pollOrbit(vm, showInner, showOuter, explore)
        } finally {
            vm.pause()
        }
    }
}
