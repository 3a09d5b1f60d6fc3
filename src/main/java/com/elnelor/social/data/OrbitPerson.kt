package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Kullanıcı kartı / yörünge düğümü. */
@Serializable
data class OrbitPerson(
    val id: String,
    val username: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_id") val avatarId: String? = null,
    @SerialName("planet_color") val planetColor: String = "ocean",
    @SerialName("is_private") val isPrivate: Boolean = false,
    @SerialName("is_following") val isFollowing: Boolean = false,
    @SerialName("follows_viewer") val followsViewer: Boolean = false,
    @SerialName("follow_requested") val followRequested: Boolean = false,
    @SerialName("can_message") val canMessage: Boolean = false,
    @SerialName("story_count") val storyCount: Long = 0,
    @SerialName("story_unseen") val storyUnseen: Boolean = false,
    @SerialName("story_valid_until") val storyValidUntil: String? = null,
    @SerialName("mutual_count") val mutualCount: Long = 0,
    @SerialName("recommendation_reason") val recommendationReason: String? = null,
)
