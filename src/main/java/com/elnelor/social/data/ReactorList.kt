package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** `{ items: [Reactor] }`. */
@Serializable
public data class ReactorList(
    public val items: List<Reactor>,
)
