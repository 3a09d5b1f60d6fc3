/*
 * Starts one discover load in explore mode or when following is empty, unless discover is already
 * loaded or busy.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

fun loadDiscoverIfNeeded(vm: OrbitViewModel, explore: MutableState<Boolean>) {
    // While the following page is still null, the comparison is null against 0L, so it does not
    // count as empty.
    if (explore.value || vm.following.page?.total == 0L) {
        if (vm.discover.page == null && !vm.discover.busy) vm.discover.load()
    }
}
