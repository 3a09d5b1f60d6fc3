/*
 * Builds a click handler that runs openItem inside runBusy on the given scope, passing the busy
 * and error states along.
 */
package com.elnelor.social.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailMessage
import com.elnelor.social.data.MailStatus

import kotlinx.coroutines.CoroutineScope

/**
 * Building the lambda does no work, and every call of it starts a separate runBusy.
 */
internal fun openItemAction(
    item: MailMessage,
    api: ApiClient,
    cache: MailFolderMemory,
    context: Context,
    folder: MutableState<String>,
    opened: MutableState<MailMessage?>,
    status: MutableState<MailStatus?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
): () -> Unit = { scope.runBusy(busy, error) { openItem(item, api, cache, context, folder, opened, status) } }
