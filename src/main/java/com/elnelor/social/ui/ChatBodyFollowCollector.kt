/*
 * Tracks whether the list is near its newest end, recomputing the following flag only when the
 * item count matches the count seen on the previous emission.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ChatBodyFollowCollector(
    private val known: Ref.IntRef,
    private val following: MutableState<Boolean>,
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val (count, index, offset) = value
        // A changed count skips the update, so new items never flip the flag; e.g. known 10, emit
        // (11, 5, 0) keeps the flag and stores 11.
        if (count == known.element) {
            following.value = index <= 2 && offset < 200
        }
        known.element = count
    }
}
