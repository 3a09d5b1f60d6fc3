package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The JSON part of a mail send or draft; retained lists attachments kept from the original. */
@Serializable
data class MailCompose(
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val text: String = "",
    @SerialName("in_reply_to") val inReplyTo: String? = null,
    val references: String? = null,
    @SerialName("draft_id") val draftId: String? = null,
    @SerialName("send_key") val sendKey: String? = null,
    val retained: MailRetained? = null,
)
