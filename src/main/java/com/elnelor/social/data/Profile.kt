/*
 * Carries one user's profile as decoded by kotlinx.serialization, mapping each snake_case JSON key
 * onto a camelCase property.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload needs only username, display_name, bio and created_at, since decoding fails if any of
 * these is missing; every other key falls back to its default, so a profile without
 * can_view_content still decodes as viewable.
 */
@Serializable
data class Profile(
    val username: String,
    @SerialName("display_name") val displayName: String,
    val bio: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("blocked_by_viewer") val blockedByViewer: Boolean = false,
    @SerialName("follower_count") val followerCount: Long = 0,
    @SerialName("following_count") val followingCount: Long = 0,
    @SerialName("is_following") val isFollowing: Boolean = false,
    @SerialName("follows_viewer") val followsViewer: Boolean = false,
    @SerialName("avatar_id") val avatarId: String? = null,
    @SerialName("is_private") val isPrivate: Boolean = false,
    @SerialName("follow_requested") val followRequested: Boolean = false,
    @SerialName("can_view_content") val canViewContent: Boolean = true,
    // A missing planet_color key decodes as "ocean".
    @SerialName("planet_color") val planetColor: String = "ocean",
)
