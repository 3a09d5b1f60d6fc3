/*
 * Serializable request body carrying a password, and sending mail-deletion confirmation as true
 * unless overridden.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteAccountBody(
    val password: String,
    @SerialName("confirm_mail_deletion") val confirmMailDeletion: Boolean = true,
)
