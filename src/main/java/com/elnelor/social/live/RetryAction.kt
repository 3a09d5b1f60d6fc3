/*
 * Callback that forwards each call to the list view model's retry.
 */
package com.elnelor.social.live

private class RetryAction(private val viewModel: LiveListViewModel) : () -> Unit {
    override fun invoke() { viewModel.retry() }
}
