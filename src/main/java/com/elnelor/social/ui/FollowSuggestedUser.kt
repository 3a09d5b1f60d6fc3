/*
 * Follows one suggested user through the API, then updates the shared list or error state. Busy is
 * reset in finally, so it clears on success and on failure.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.R
import com.elnelor.social.data.SuggestedUser
import com.elnelor.social.i18n.L10n

suspend fun followSuggestedUser(
    social: SocialState,
    user: SuggestedUser,
    people: MutableState<List<SuggestedUser>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val result = social.api.follow(user.username)
        // A pending request keeps the row, marked requested. A completed follow drops it. Both
        // cases match the row by id.
        people.value = if (result.requested) people.value.map { person -> if (person.id == user.id) person.copy(requested = true) else person } else people.value.filterNot { person -> person.id == user.id }
    } catch (e: Exception) { error.value = L10n.text(R.string.ui_takip_islemi_tamamlanamadi_490ce4) } finally { busy.value = false }
}
