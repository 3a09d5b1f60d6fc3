package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** `{ items: [Reactor] }`. */
@Serializable
data class ReactorList(
    val items: List<Reactor>,
)
