package com.elnelor.social.i18n

import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import com.elnelor.social.R

/** Maps a string resource to its plural counterpart, or null if it has none. */
@PluralsRes
internal fun pluralResource(@StringRes id: Int): Int? = when (id) {
    // Both ids share a name, so a string resource with a count can be turned into its plural form.
    // Ids without a plural mapping return null.
    R.string.comment_count -> R.plurals.comment_count
    R.string.live_viewers -> R.plurals.live_viewers
    R.string.followers_count -> R.plurals.followers_count
    R.string.following_count -> R.plurals.following_count
    R.string.messages_unread_count -> R.plurals.messages_unread_count
    R.string.messages_link_unread -> R.plurals.messages_link_unread
    R.string.like_add -> R.plurals.like_add
    R.string.like_remove -> R.plurals.like_remove
    else -> null
}
