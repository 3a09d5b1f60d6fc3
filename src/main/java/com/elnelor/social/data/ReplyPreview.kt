package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Yanıtlanan mesajın sunucudan gelen özeti.
@Serializable
data class ReplyPreview(
    val seq: Long,
    @SerialName("from_me") val fromMe: Boolean,
    val kind: String? = null,
    val excerpt: String = "",
    val gone: Boolean = false,
)
