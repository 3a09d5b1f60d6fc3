/*
 * Clears the news flag whenever true arrives; false values leave the flag unchanged, so this
 * collector never sets it.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatBodyNewsCollector(
    private val news: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            news.value = false
        }
    }
}
