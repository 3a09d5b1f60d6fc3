package com.elnelor.social.ui

internal class ErrorRetryAction(
    private val viewModel: ConversationListViewModel,
) : () -> Unit {
    /**
     * Forwards every invocation with no debounce.
     */
    override fun invoke() {
        viewModel.retry()
    }
}
