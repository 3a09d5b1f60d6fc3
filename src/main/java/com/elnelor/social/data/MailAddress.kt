/*
 * Serializable pair of address and name; each falls back to an empty string when missing from the
 * input.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
data class MailAddress(
    val address: String = "",
    val name: String = ""
)
