package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Request body for editing content; carries the new text and its version. */
@Serializable
data class EditBody(val body: String, val version: Int)
