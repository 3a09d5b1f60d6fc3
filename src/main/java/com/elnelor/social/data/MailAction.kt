/*
 * Serializable record pairing a folder and its UID validity with UIDs, an action string and an
 * optional destination.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * uidValidity is serialized as "uid_validity"; destination defaults to null when omitted.
 */
@Serializable
data class MailAction(
    val folder: String,
    @SerialName("uid_validity") val uidValidity: Long,
    val uids: List<Long>,
    val action: String,
    val destination: String? = null,
)
