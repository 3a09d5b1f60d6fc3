/*
 * Defines small composable labels, each rendering one Text whose string L10n.text resolves from a
 * resource id during composition. The receivers, RowScope or LazyItemScope, only limit where a
 * label can be called, such as inside a row-shaped slot or a lazy list item; none of the bodies
 * uses a scope member. The functions share no state and need no call order.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnelor.social.R
import com.elnelor.social.i18n.L10n

@Composable
private fun RowScope.RetryLabel() {
    // Resolved through L10n.text rather than stringResource, so the label follows whatever locale
    // L10n reports.
    Text(L10n.text(R.string.ui_text_0ce9380b07))
}

@Composable
private fun RowScope.ViewMembersLabel() {
    Text(L10n.text(R.string.ui_hik_yeleri_gor_d0a4e6))
}

@Composable
internal fun RowScope.ShareInChatLabel() {
    Text(L10n.text(R.string.ui_sohbette_paylas_b71d5f))
}

/**
 * Also the confirm step's label; a separate wording for the confirm step needs a new resource.
 */
@Composable
internal fun RowScope.DeleteLabel() {
    Text(L10n.text(R.string.ui_sil_f698e9))
}

@Composable
internal fun RowScope.ReportLabel() {
    Text(L10n.text(R.string.report_action))
}

@Composable
private fun RowScope.PhotoPreviousLabel() {
    Text(L10n.text(R.string.photo_previous))
}

@Composable
private fun RowScope.PhotoNextLabel() {
    Text(L10n.text(R.string.photo_next))
}

@Composable
private fun RowScope.MoreLabel() {
    Text(L10n.text(R.string.ui_daha_fazla_f67dab))
}

@Composable
private fun RowScope.PostDeleteNoLabel() {
    Text(L10n.text(R.string.post_delete_no))
}

/**
 * Without a RowScope receiver, this label can be placed in any composable content, not only in row
 * slots.
 */
@Composable
internal fun DeleteCancelLabel() {
    Text(L10n.text(R.string.ui_text_e1284350bd))
}

@Composable
internal fun ReplyEditorPlaceholder() {
    Text(L10n.text(R.string.ui_hik_yeye_yanit_981937))
}

@Composable
internal fun RowScope.SelectPhotoOrVideoLabel() {
    Text(L10n.text(R.string.ui_fotograf_veya_video_sec_b5c098))
}

@Composable
internal fun DescriptionLabel() {
    Text(L10n.text(R.string.ui_aciklama_e7ae0d))
}

@Composable
internal fun RowScope.CancelLabel() {
    Text(L10n.text(R.string.photo_cancel))
}

@Composable
internal fun SearchTitle() {
    Text(L10n.text(R.string.search_title))
}

@Composable
internal fun RowScope.MoreChatLabel() {
    Text(L10n.text(R.string.ui_daha_fazla_sohbet_d1fa92))
}

/**
 * The LazyItemScope receiver means this text can only be emitted from inside a lazy list item
 * block.
 */
@Composable
internal fun LazyItemScope.EmptyChatText() {
    Text(L10n.text(R.string.ui_henuz_sohbet_yok_bir_kisi_arayin_6e77e4))
}

/**
 * As with the other labels, L10n.text is called again each time this function recomposes.
 */
@Composable
internal fun OptionalShortMessageText() {
    Text(L10n.text(R.string.ui_kisa_mesaj_istege_bagli_631449))
}
