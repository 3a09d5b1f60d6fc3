/*
 * Function object that passes the conversation, optional muted flag and optional label unchanged
 * to viewModel.setPreferences.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ConversationSummary

internal class PreferencesAction(
    private val viewModel: ConversationListViewModel,
) : (ConversationSummary, Boolean?, String?) -> Unit {
    override fun invoke(conversation: ConversationSummary, muted: Boolean?, label: String?) {
        viewModel.setPreferences(conversation, muted, label)
    }
}
