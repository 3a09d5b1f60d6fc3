/*
 * Callback that puts its message into the shared menu state and replaces any message already
 * there.
 */
package com.elnelor.social.live

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.StreamMessage

internal class MenuOpenAction(
    private val message: StreamMessage,
    private val menu: MutableState<StreamMessage?>,
) : () -> Unit {
    override fun invoke() { menu.value = message }
}
