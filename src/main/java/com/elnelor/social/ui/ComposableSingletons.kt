/*
 * Holds prebuilt composable lambdas that each draw one piece of localized text for the mailbox and
 * photo screens, ready to pass into Compose slot parameters. Every value is a property of a Kotlin
 * object, so it is built once, when its object is first touched, and the same instance is returned
 * on each later read. The receiver type decides which slots a value fits: RowScope for
 * button-style content, LazyItemScope for a lazy list item, and no receiver for title, text or
 * label slots. The photo entries also take a nullable retry callback and pass it on to PhotoFailed
 * or to an optional retry button.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString

/**
 * Shared composable lambdas (button labels, dialog titles and texts) used by the mailbox screen.
 */
public object ComposableSingletonsMailbox {
    /**
     * RowScope matches the content slot of Material buttons, so this value and the other RowScope
     * entries can be given straight to a button's content parameter.
     */
    internal val refreshText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.refresh))
              }

    internal val newEmailText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.email_new))
              }

    /**
     * The same resource also backs blockedSendersTitle. The two receiver types are not
     * interchangeable, so a slot that wants a plain () -> Unit cannot take this value.
     */
    internal val blockedSendersText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_engellenen_e_posta_gonderenleri_62c578))
              }

    /**
     * LazyItemScope lets this be passed directly as a lazy list item body. The 16.dp padding
     * applies on all four sides of the text.
     */
    internal val emptyFolderText: @Composable LazyItemScope.() -> Unit = @Composable {
                  Text(
                          text = L10n.text(R.string.ui_bu_klasor_bos_fe0e93),
                          modifier = Modifier.padding(16.dp),
                      )
              }

    internal val moreText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_daha_fazla_f67dab))
              }

    internal val loadRemoteImagesText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_uzak_gorselleri_yukle_gonderen_actig_0b2fbf))
              }

    internal val editDraftText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_taslagi_duzenle_f314fd))
              }

    internal val replyText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.messages_reply))
              }

    internal val replyAllText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_tumunu_yanitla_7a6e8c))
              }

    internal val forwardText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_ilet_d2e89b))
              }

    internal val blockSenderText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_gondereni_engelle_spam_e_tasi_1ede2f))
              }

    internal val unreadText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.notification_unread))
              }

    internal val undoText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_geri_al_6b65f1))
              }

    internal val closeText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.live_ended_close))
              }

    /**
     * Without a receiver, this fits dialog title slots that take () -> Unit. It shows the same
     * text as blockedSendersText.
     */
    internal val blockedSendersTitle: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_engellenen_e_posta_gonderenleri_62c578))
              }

    internal val openInBrowserText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_tarayicida_ac_07263f))
              }

    internal val keepText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.post_delete_no))
              }

    internal val externalLinkTitle: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_dis_baglanti_53a7e0))
              }

    internal val deletePermanentlyText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_kalici_sil_a6269a))
              }

    internal val deletePermanentlyTitle: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_ileti_kalici_silinsin_mi_e2d2c6))
              }

    internal val deletePermanentlyWarning: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_cop_kutusundaki_bu_ileti_geri_alinam_961a66))
              }

    /**
     * This and the next four values have no receiver. They fit any slot that takes a plain
     * composable lambda.
     */
    internal val toText: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_alici_15d1ef))
              }

    internal val ccText: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_bilgi_abbbda))
              }

    internal val bccText: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_gizli_984504))
              }

    internal val subjectText: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_konu_6aa0e7))
              }

    internal val messageText: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_mesaj_1e8688))
              }

    internal val attachText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_text_cfa6c62bae))
              }

    internal val sendText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.live_chat_send))
              }

    internal val saveDraftText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_taslagi_kaydet_b4ad6c))
              }

    internal val closeMessageTitle: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_ileti_kapatilsin_mi_123c81))
              }

    internal val unsavedChangesText: @Composable () -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_kaydedilmemis_degisiklikler_silinir__ba4de2))
              }

    internal val backToEditingText: @Composable RowScope.() -> Unit = @Composable {
                  Text(L10n.text(R.string.ui_duzenlemeye_don_97ac38))
              }
}

/**
 * Photo labels are nested in an inner object, so they are reached as
 * ComposableSingletons.PhotosLabels.
 */
object ComposableSingletons {
    // Not "PhotosKt": the Compose compiler makes ComposableSingletons$PhotosKt for Photos.kt itself.
    object PhotosLabels {
        /**
         * Most photo labels are drawn in Color.White. The text color is fixed here rather than
         * taken from the surrounding content color.
         */
        val liveEndedCloseText: @Composable (RowScope.() -> Unit) = { Text(text = L10n.text(R.string.live_ended_close), color = Color.White) }
        val nextButtonText: @Composable (RowScope.() -> Unit) = { Text(text = localizedString(R.string.photo_next), color = Color.White) }
        val closeButtonText: @Composable (RowScope.() -> Unit) = { Text(text = localizedString(R.string.photo_close), color = Color.White) }
        /**
         * The retry callback is passed through to PhotoFailed unchanged, null included. Only the
         * color differs from photoFailedInkSoft.
         */
        val photoFailedWhite: @Composable ((() -> Unit)?) -> Unit = { onRetry -> PhotoFailed(Color.White, onRetry) }
        val previousButtonText: @Composable (RowScope.() -> Unit) = { Text(text = localizedString(R.string.photo_previous), color = Color.White) }
        /**
         * This is the one photo label with no color argument. It therefore picks up whatever
         * content color its container supplies, unlike the white labels.
         */
        val retryButtonText: @Composable (RowScope.() -> Unit) = { Text(text = localizedString(R.string.retry)) }
        val failedRetryButtonText: @Composable (RowScope.() -> Unit) = { Text(text = L10n.text(R.string.ui_text_0ce9380b07), color = Color.White) }
        /**
         * This is the same wrapper as photoFailedWhite, but it passes the inkSoft color instead of
         * white.
         */
        val photoFailedInkSoft: @Composable ((() -> Unit)?) -> Unit = { onRetry -> PhotoFailed(inkSoft, onRetry) }
        /**
         * The arguments given to Column are its default values, so the layout is the same as a
         * bare Column: children stack from the top and align to the start edge.
         */
        val photoUnavailableColumn: @Composable ((() -> Unit)?) -> Unit = { onRetry ->
            Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = L10n.text(R.string.ui_fotograf_artik_kullanilamiyor_veya_y_d6519a), color = Color.White)
                // When no callback is given, only the message is shown. A null onRetry means the
                // photo offers no way to retry.
                if (onRetry != null) {
                    // This reuses the sibling failedRetryButtonText as the button content. It is
                    // read when the lambda runs, not when the object is built, so declaration
                    // order within the object does not matter here.
                    TextButton(onClick = onRetry, content = failedRetryButtonText)
                }
            }
        }
    }
}
