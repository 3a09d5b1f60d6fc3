/*
 * Serializable attachment record; only id and filename are required, while size defaults to zero
 * and contentType to application/octet-stream.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
data class MailAttachment(
    val id: String,
    val filename: String,
    val size: Long = 0,
    val contentType: String = "application/octet-stream"
)
