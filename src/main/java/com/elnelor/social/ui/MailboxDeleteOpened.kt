/*
 * Deletes the opened message on the server, closes it and reloads the folder.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailMessage
import com.elnelor.social.data.MailStatus

/**
 * If mailAction throws, the message stays open and no refresh runs.
 */
internal suspend fun deleteOpenedMail(api: ApiClient, cache: MailFolderMemory, message: MailMessage, folder: MutableState<String>, opened: MutableState<MailMessage?>, status: MutableState<MailStatus?>) { api.mailAction(folder.value, cache.validity, message.uid, "delete"); opened.value = null; refreshMailbox(api, cache, status, folder) }
