package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One call as this device sees it; version grows with every change of the call. */
@Serializable
data class CallInfo(
    val id: String,
    val state: String,
    @SerialName("is_caller") val isCaller: Boolean,
    val here: Boolean,
    val missed: Boolean = false,
    @SerialName("is_video") val isVideo: Boolean,
    val version: Long,
    @SerialName("end_reason") val endReason: String? = null,
    val peer: PostAuthor,
)
