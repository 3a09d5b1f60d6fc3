/*
 * Enumerates three purposes: avatar, post and story.
 */
package com.elnelor.social.studio

enum class StudioPurpose {
    AVATAR, POST, STORY
}
