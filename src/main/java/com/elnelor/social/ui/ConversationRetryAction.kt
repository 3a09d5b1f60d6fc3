/*
 * Function object that forwards each invocation to viewModel.retry().
 */
package com.elnelor.social.ui

internal class ConversationRetryAction(
    private val viewModel: ConversationListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
