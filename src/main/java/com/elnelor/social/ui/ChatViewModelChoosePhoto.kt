package com.elnelor.social.ui

import com.elnelor.social.data.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.choosePhoto(read: suspend () -> ByteArray) {
    try {
        val bytes = read()
        // The previous draft file is deleted only after the new one is written, so a failed read
        // or write keeps the old draft.
        val file = center.kit.scratch.newOutgoing("img")
        withContext(Dispatchers.IO) { file.writeBytes(bytes) }
        draftPhoto?.file?.delete()
        draftPhoto = DraftPhoto(file = file)
    } catch (e: ApiException) {
        draftError = e.code
    }
}
