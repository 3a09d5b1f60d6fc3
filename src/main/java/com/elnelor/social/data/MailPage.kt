/*
 * Serializable page of mail messages with paging counts and UID validity.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * pageSize falls back to 40 when the input omits it.
 */
@Serializable
data class MailPage(
    val messages: List<MailMessage>,
    val total: Int,
    val page: Int,
    val pageSize: Int = 40,
    val uidValidity: Long
)
