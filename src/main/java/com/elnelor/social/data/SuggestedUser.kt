package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** A suggested account; requested turns true once a follow request is pending. */
@Serializable
data class SuggestedUser(
    val id: String,
    val username: String,
    val requested: Boolean = false,
)
