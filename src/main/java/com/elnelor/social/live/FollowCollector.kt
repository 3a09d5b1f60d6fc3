/*
 * Collects triples and updates a following flag and a news flag from them. The shared int ref
 * holds the previous first value between emissions.
 */
package com.elnelor.social.live

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class FollowCollector(
    private val known: Ref.IntRef,
    private val followingState: MutableState<Boolean>,
    private val newsState: MutableState<Boolean>,
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val (followers, _, _) = value

        // Only re-evaluate when the first value is unchanged; being near the top counts as following.
        if (followers == known.element) {
            // With a stored value of 5, the triple (5, 1, 80) sets following to true, and (5, 2,
            // 80) sets it to false.
            followingState.value = value.second <= 1 && value.third < 120

            // A true following flag also clears the news flag.
            if (followingState.value) {
                newsState.value = false
            }
        }

        // Stored after the check, so the next emission is compared against this one, including
        // when they differ.
        known.element = followers
    }
}
