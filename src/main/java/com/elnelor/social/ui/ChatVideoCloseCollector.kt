/*
 * Calls onClose for every true value the Boolean flow emits; false values are ignored.
 */
package com.elnelor.social.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ChatVideoCloseCollector(
    private val onClose: () -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            onClose()
        }
    }
}
