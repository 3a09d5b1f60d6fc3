package com.elnelor.social.ui

import androidx.compose.runtime.mutableStateMapOf

/**
 * per-folder mail stores, keyed by folder and kept in observable snapshot state.
 */
class MailMemory {
    /**
     * Entries are created by callers; a missing folder key means nothing is loaded yet.
     */
    val folders = mutableStateMapOf<String, MailFolderMemory>()
}
