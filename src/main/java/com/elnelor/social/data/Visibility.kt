package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Who may see a post. */
@Serializable
enum class Visibility {
    @SerialName("public") PUBLIC,
    @SerialName("private") PRIVATE,
}
