/*
 * Fixed set of report categories, each encoded as a lowercase JSON string through SerialName
 * rather than by the constant name.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ReportReason {
    @SerialName(
        "spam",
    )
    SPAM,

    @SerialName(
        "harassment",
    )
    HARASSMENT,

    @SerialName(
        "hate",
    )
    HATE,

    @SerialName(
        "violence",
    )
    VIOLENCE,

    @SerialName(
        "sexual",
    )
    SEXUAL,

    /**
     * The eight serial names are the only strings that decode; with default Json settings, any
     * other value fails.
     */
    @SerialName(
        "self_harm",
    )
    SELF_HARM,

    @SerialName(
        "illegal",
    )
    ILLEGAL,
    @SerialName(
        "other",
    )
    OTHER,
}
