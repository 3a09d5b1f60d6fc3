/*
 * Callback that forwards each call to the broadcast view model's toggleMicrophone.
 */
package com.elnelor.social.live

internal class ToggleMicrophoneAction(private val viewModel: BroadcastViewModel) : () -> Unit {
    override fun invoke() { viewModel.toggleMicrophone() }
}
