/*
 * Serializable record pairing a mail address with a blocked flag.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable data class MailSenderAction(val address: String, val blocked: Boolean)
