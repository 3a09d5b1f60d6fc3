/*
 * Click handler object that launches shareOpenConversation in the given scope, so a plain () ->
 * Unit callback can start the suspending API call.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.ConversationSummary
import com.elnelor.social.data.UserSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareDialogUserClick(private val scope: CoroutineScope, private val social: SocialState, private val user: UserSummary, private val conversations: MutableState<List<ConversationSummary>>, private val selected: MutableState<Set<String>>, private val query: MutableState<String>, private val error: MutableState<String>) : () -> Unit {
    /**
     * Each click launches its own coroutine and returns at once. Results arrive later through the
     * shared states.
     */
    override fun invoke() { scope.launch { shareOpenConversation(social, user, conversations, selected, query, error) } }
}
