/*
 * Function object that forwards each invocation to viewModel.more().
 */
package com.elnelor.social.ui

internal class LoadMoreAction(
    private val viewModel: ConversationListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.more()
    }
}
