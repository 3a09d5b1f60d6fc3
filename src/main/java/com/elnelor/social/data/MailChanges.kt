/*
 * Serializable record of mailbox changes, with UID counters, added messages and UID lists.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * Compiling this requires MailMessage to be serializable as well.
 */
@Serializable
data class MailChanges(
    val uidValidity: Long,
    val reset: Boolean,
    val uidNext: Long,
    val added: List<MailMessage>,
    val more: Boolean,
    val present: List<Long>,
    val unseen: List<Long>
)
