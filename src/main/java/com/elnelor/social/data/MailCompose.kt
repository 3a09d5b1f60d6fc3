package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** The JSON part of a mail send or draft; retained lists attachments kept from the original. */
@Serializable
data class MailCompose(
    val retained: MailRetained? = null,
)
