package com.elnelor.social.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Aynı anda tek bir canlı oturumu (yayın ya da izleme) ve onun ayrılma işlemini tutar. */
class LiveExclusive {

    var active: LiveKind? by mutableStateOf(null)
        private set

    private var onLeave: (() -> Unit)? = null

    /**
     * Replaces any earlier session without calling its leave action.
     */
    fun hold(kind: LiveKind, leave: () -> Unit) {
        active = kind
        onLeave = leave
    }

    fun release() {
        active = null
        onLeave = null
    }

    /** Oturumu bırakır, ardından kaydedilmiş ayrılma işlemini çağırır. */
    fun leave() {
        // Captured before release() clears onLeave, so the stored action still runs and a nested
        // hold() inside it is not wiped.
        val action = onLeave
        release()
        action?.invoke()
    }
}
