package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollOrbit(
    vm: OrbitViewModel,
    showInner: MutableState<Boolean>,
    showOuter: MutableState<Boolean>,
    explore: MutableState<Boolean>
) {
    while (isActive) {
        // Inner/outer are polled only while their ring is shown, or until they have
        // been fetched once.
        if (showInner.value || vm.following.page == null) vm.following.load()
        if (showOuter.value || vm.followers.page == null) vm.followers.load()
        // Discover is only polled in explore mode or while the orbit is empty.
        val explorePage = vm.following.page
        // The page is read once into a local, so the null check and the total see the same page; a
        // null page never triggers discover.
        if (explore.value || (explorePage != null && explorePage.total == 0L)) {
            vm.discover.load()
        }
        // Re-fetch the open card on every tick so its live counts stay current; it stays shown meanwhile.
        if (vm.selected != null) vm.reloadCard()
        // Sleeping last makes the first tick load at once; delay is cancellable, so cancelling the
        // scope ends the loop.
        delay(30_000L)
    }
}
