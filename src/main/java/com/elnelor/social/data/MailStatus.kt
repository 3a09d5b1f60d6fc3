/*
 * Serializable mailbox status with optional unread and storage-usage counts.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted optional keys decode as null; byte fields use snake_case names.
 */
@Serializable data class MailStatus(
    val address: String,
    val state: String,
    val unread: Long? = null,
    @SerialName("used_bytes") val usedBytes: Long? = null,
    @SerialName("limit_bytes") val limitBytes: Long? = null,
)
