/*
 * Asks the API to hide a discovery item and adds its id to the hidden set only on success. Busy
 * always clears.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

suspend fun hideNotInterested(social: SocialState, id: String, error: MutableState<Boolean>, busy: MutableState<Boolean>) {
    try { social.api.hideDiscovery(id); social.hidden = social.hidden + id } catch (e: Exception) { error.value = true } finally { busy.value = false }
}
