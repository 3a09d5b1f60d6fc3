package com.elnelor.social.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString

/**
 * The BoxScope receiver means this can only be called inside a Box content lambda, even though the
 * body uses nothing from the scope.
 */
@Composable
private fun BoxScope.chatBadgeIcon() {
    // A null contentDescription marks the icon as decorative, so screen readers skip it and
    // announce nothing for it.
    Icon(AppIcons.Chat, contentDescription = null, tint = Navy)
}

/**
 * The RowScope receiver limits call sites to row-scoped slots, such as a Button's content lambda.
 */
@Composable
private fun RowScope.moreConversationsLabel() {
    Text(localizedString(R.string.messages_more_conversations))
}

@Composable
private fun pinIcon() {
    Icon(AppIcons.Pin, contentDescription = null, tint = Navy)
}

@Composable
private fun bellIcon() {
    Icon(AppIcons.Bell, contentDescription = null, tint = Navy)
}

@Composable
private fun mutedIcon() {
    Icon(AppIcons.Muted, contentDescription = null, tint = Navy)
}

@Composable
private fun deleteEveryoneTitle() {
    Text(localizedString(R.string.messages_delete_everyone_title))
}

@Composable
private fun deleteEveryoneNote() {
    Text(localizedString(R.string.messages_delete_everyone_note))
}

@Composable
private fun RowScope.deleteForEveryoneButtonLabel() {
    Text(localizedString(R.string.messages_delete_for_everyone), color = Ember)
}

@Composable
private fun RowScope.discardLabel() {
    Text(localizedString(R.string.messages_discard))
}

@Composable
private fun RowScope.olderLabel() {
    Text(localizedString(R.string.messages_older))
}

@Composable
private fun RowScope.newBelowLabel() {
    Text(localizedString(R.string.messages_new_below))
}

@Composable
private fun replyLabel() {
    Text(localizedString(R.string.messages_reply), color = Navy)
}

@Composable
private fun replyIcon() {
    Icon(AppIcons.Reply, contentDescription = null, tint = Navy)
}

@Composable
private fun copyLabel() {
    Text(localizedString(R.string.messages_copy), color = Navy)
}

@Composable
private fun copyIcon() {
    Icon(AppIcons.Copy, contentDescription = null, tint = Navy)
}

@Composable
private fun editLabel() {
    Text(localizedString(R.string.messages_edit), color = Navy)
}

@Composable
private fun editIcon() {
    Icon(AppIcons.Pencil, contentDescription = null, tint = Navy)
}

@Composable
private fun deleteForMeLabel() {
    Text(localizedString(R.string.messages_delete_for_me), color = Navy)
}

@Composable
private fun trashIcon() {
    Icon(AppIcons.Trash, contentDescription = null, tint = Navy)
}

/**
 * Same string and Ember tint as deleteForEveryoneButtonLabel. This one has no RowScope receiver,
 * so it can be used outside row slots. A change to one does not carry over to the other.
 */
@Composable
private fun deleteForEveryoneLabel() {
    Text(localizedString(R.string.messages_delete_for_everyone), color = Ember)
}

@Composable
private fun deleteTrashIcon() {
    Icon(AppIcons.Trash, contentDescription = null, tint = Ember)
}

@Composable
private fun RowScope.closePhotoLabel() {
    Text(localizedString(R.string.photo_close))
}

@Composable
private fun reactorsTitle() {
    Text(localizedString(R.string.messages_reactors_title))
}

@Composable
private fun RowScope.retryLabel() {
    Text(localizedString(R.string.retry))
}

@Composable
private fun RowScope.discardSoftLabel() {
    Text(localizedString(R.string.messages_discard), color = InkSoft)
}

/**
 * Color.White is a fixed value, so this label does not change with the theme, unlike the Navy and
 * InkSoft variants.
 */
@Composable
private fun RowScope.closePhotoWhiteLabel() {
    Text(localizedString(R.string.photo_close), color = Color.White)
}

@Composable
private fun cancelReplyIcon() {
    // This icon has no Text beside it, so this description is the only thing announced for it.
    Icon(AppIcons.Close, contentDescription = localizedString(R.string.messages_cancel_reply), tint = Navy)
}

@Composable
private fun RowScope.cancelEditLabel() {
    Text(localizedString(R.string.messages_cancel_edit))
}

@Composable
private fun RowScope.changePhotoLabel() {
    Text(localizedString(R.string.messages_change_photo))
}

@Composable
private fun RowScope.removePhotoLabel() {
    Text(localizedString(R.string.messages_remove_photo), color = InkSoft)
}

@Composable
private fun voiceDeleteIcon() {
    Icon(AppIcons.Trash, contentDescription = localizedString(R.string.voice_delete), tint = Ember)
}

@Composable
private fun voiceSendIcon() {
    Icon(AppIcons.Send, contentDescription = localizedString(R.string.voice_send), tint = Color.White)
}

/**
 * Identical to voiceDeleteIcon in icon, description and tint. Edits must be made to both to keep
 * them in step.
 */
@Composable
private fun voiceDeleteIconRepeat() {
    Icon(AppIcons.Trash, contentDescription = localizedString(R.string.voice_delete), tint = Ember)
}

@Composable
private fun voiceStopIcon() {
    Icon(AppIcons.Stop, contentDescription = localizedString(R.string.voice_stop), tint = Color.White)
}

@Composable
private fun attachPhotoIcon() {
    Icon(AppIcons.Image, contentDescription = localizedString(R.string.messages_attach_photo), tint = Navy)
}

@Composable
private fun attachVideoIcon() {
    Icon(AppIcons.Video, contentDescription = localizedString(R.string.messages_attach_video), tint = Navy)
}

@Composable
private fun saveEditIcon() {
    Icon(AppIcons.Check, contentDescription = localizedString(R.string.messages_save_edit), tint = Color.White)
}

@Composable
private fun submitIcon() {
    Icon(AppIcons.Send, contentDescription = localizedString(R.string.messages_submit), tint = Color.White)
}

@Composable
private fun closeBackIcon() {
    Icon(AppIcons.Back, contentDescription = localizedString(R.string.photo_close), tint = Navy)
}

@Composable
private fun searchLabel() {
    Text(localizedString(R.string.messages_search_label))
}

@Composable
private fun RowScope.searchMoreLabel() {
    Text(localizedString(R.string.messages_search_more))
}
