package com.elnelor.social.call

// Runs [block] only if the call with [id] is still the current one.
private inline fun CallCenter.onMainIfCurrent(
    id: String,
    block: () -> Unit,
) {
    // Guards delayed work: if the call ended or was replaced, block is skipped.
    if (call?.id == id) block()
}
