/*
 * Holds one registration ID, serialized to JSON under the key registration_id.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class PushRegistration(@SerialName("registration_id") val registrationId: String)
