package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Reply of follow: requested is true when the account is private and a request was made. */
@Serializable
data class FollowOutcome(val requested: Boolean)
