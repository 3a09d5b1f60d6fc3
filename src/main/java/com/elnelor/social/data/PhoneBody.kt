package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Body of setting the phone number; a null password is left out. */
@Serializable
internal data class PhoneBody(
    val phone: String,
    val password: String?,
)
