/*
 * Models one mail message as a kotlinx.serialization class; since every property except uid has a
 * default, serialized input holding only uid still decodes.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The senders property is stored under the serialized key "from", and the draft and sendKey fields
 * default to null when absent.
 */
@Serializable
data class MailMessage(
   val uid: Long,
   val subject: String = "",
   @SerialName("from") val senders: List<MailAddress> = emptyList(),
   val to: List<MailAddress> = emptyList(),
   val cc: List<MailAddress> = emptyList(),
   val bcc: List<MailAddress> = emptyList(),
   val replyTo: List<MailAddress> = emptyList(),
   val seen: Boolean = false,
   val date: String = "",
   val messageId: String = "",
   val references: String = "",
   val text: String = "",
   val html: String = "",
   val blockedImages: Int = 0,
   val attachments: List<MailAttachment> = emptyList(),
   val draftId: String? = null,
   val sendKey: String? = null,
   val draftTo: String? = null,
   val draftCc: String? = null,
   val draftBcc: String? = null,
)
