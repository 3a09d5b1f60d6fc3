/*
 * Renders one row of a blocked-users list, showing the user's display name and username beside an
 * unblock button. The button runs the unblock request through the shared SubmitState and then
 * writes the shortened list into users.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.elnelor.social.R
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.BlockedUser
import com.elnelor.social.i18n.localizedString

@Composable
internal fun BlockedUserItem(
    items: List<BlockedUser>,
    index: Int,
    action: SubmitState,
    api: ApiClient,
    current: List<BlockedUser>,
    users: MutableState<List<BlockedUser>>,
) {
    // index must fall within items, or this lookup throws.
    val user: BlockedUser = items[index]
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            localizedString(R.string.author_line, user.displayName, user.username),
            modifier = Modifier.weight(1f),
        )
        OutlinedButton(
            onClick =
                remember(action, api, user, current) { {
                    action.run {
                        // If unblock throws, the next line is skipped and users stays unchanged.
                        api.unblock(user.username)
                        // Drop the unblocked user from the list shown before the call.
                        users.value = current.filterNot { it.username == user.username }
                    }
                } },
            enabled = !action.busy,
        ) { Text(stringResource(R.string.unblock)) }
    }
}
