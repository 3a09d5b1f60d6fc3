package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** A user offered while typing a mention. */
@Serializable
data class MentionCandidate(val username: String)
