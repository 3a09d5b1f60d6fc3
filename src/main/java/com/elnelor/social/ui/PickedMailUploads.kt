/*
 * Turns each picked content URI into an upload holding its display name and bytes, and throws on
 * the first file that cannot be opened or is too large.
 */
package com.elnelor.social.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.elnelor.social.R
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.MailUpload
import com.elnelor.social.data.readMailBytes
import com.elnelor.social.i18n.L10n

/**
 * The name falls back to a localized default when the query returns no row; a null input stream
 * raises a network error with code 0.
 */
internal fun pickedMailUploads(selected: List<Uri>, context: Context): List<MailUpload> = selected.map { uri ->
    var filename = L10n.text(R.string.ui_text_5e930b1b2b); context.contentResolver.query(uri, arrayOf(
                                        OpenableColumns.DISPLAY_NAME,
                                    ), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) filename = cursor.getString(0)
    }; MailUpload(
        filename,
        context.contentResolver.openInputStream(uri)?.use { input ->
            input.readMailBytes(8388608)
        }?.also { bytes ->
            if (bytes.size > 8388608) throw ApiException("mail_attachment_limit", 413)
        } ?: throw ApiException(
            "network",
            0,
        ),
    )
}
