/*
 * Opens the given message by passing its uid and the shared mail state to openMail, without the
 * folder validity check.
 */
package com.elnelor.social.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailMessage
import com.elnelor.social.data.MailStatus

internal suspend fun openItem(item: MailMessage, api: ApiClient, cache: MailFolderMemory, context: Context, folder: MutableState<String>, opened: MutableState<MailMessage?>, status: MutableState<MailStatus?>) {
    openMail(api, cache, context, folder, opened, status, item.uid)
}
