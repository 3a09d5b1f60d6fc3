package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.Account
import com.elnelor.social.data.ApiClient

// Sends the edited profile fields and passes the updated account to onSaved.
internal suspend fun saveProfile(
    onSaved: (Account) -> Unit,
    api: ApiClient,
    username: String,
    displayName: MutableState<String>,
    bio: MutableState<String>,
    planetColor: MutableState<String>,
) {
    // The field values are read once here; later edits are not sent, and onSaved is skipped if the
    // update throws.
    onSaved(
        api.updateProfile(
            username,
            displayName.value,
            bio.value,
            planetColor.value,
        )
    )
}
