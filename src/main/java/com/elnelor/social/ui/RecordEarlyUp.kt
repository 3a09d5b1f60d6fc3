/*
 * Waits for the pointer to lift, storing true in lifted on an up event and false on cancellation.
 * It returns true in both cases.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref

private suspend fun AwaitPointerEventScope.recordEarlyUp(lifted: Ref.BooleanRef): Boolean {
    lifted.element = waitForUpOrCancellation() != null
    return true
}
