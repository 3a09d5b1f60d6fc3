/*
 * Serializable record of a folder, uid, UID validity and list of string ids.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * uidValidity serializes under the name uid_validity.
 */
@Serializable
data class MailRetained(
    val folder: String,
    val uid: Long,
    @SerialName("uid_validity") val uidValidity: Long,
    val ids: List<String>
)
