/*
 * Serializable wrapper holding a list of per-emoji reaction counts.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
data class ReactionsAnswer(val reactions: List<ReactionCount>)
