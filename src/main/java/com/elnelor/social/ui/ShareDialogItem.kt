/*
 * Renders one row of a share dialog's conversation list: a checkbox, the peer's display name, a
 * sent marker and any per-conversation error. All state lives in the MutableState and set objects
 * passed in, so rows read the same selection, busy flag and results and recompose when they
 * change. Checking or unchecking a box is handed to ShareToggle with the summary and the shared
 * selection.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.elnelor.social.R
import com.elnelor.social.data.ConversationSummary
import com.elnelor.social.data.ShareResult
import com.elnelor.social.i18n.L10n

internal class ShareDialogItem(
    private val items: List<ConversationSummary>,
    private val done: Set<String>,
    private val selected: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val results: MutableState<List<ShareResult>>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val summary = items[index]
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            val checked = summary.id in selected.value
            // At most 5 conversations can be selected at once
            val enabled = !busy.value && summary.id !in done && (summary.id in selected.value || selected.value.size < 5)
            // Keying remember on the summary rebuilds the callback only when this row's summary
            // changes.
            Checkbox(checked = checked, enabled = enabled, onCheckedChange = remember(summary) { ShareToggle(summary, selected) })
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(summary.peer.displayName)
                if (summary.id in done) Text(L10n.text(R.string.messages_sent))
                // Only the first result for this conversation is used; a null error shows no text.
                results.value.firstOrNull { it.conversationId == summary.id }?.error?.let { error ->
                    Text(
                        when (error) {
                            "shared_content_unavailable" -> L10n.text(R.string.ui_alici_bu_gonderiye_erisemiyor_6caacf)
                            "message_not_allowed" -> L10n.text(R.string.ui_bu_kisi_mesaj_kabul_etmiyor_48541c)
                            else -> L10n.text(R.string.ui_gonderilemedi_tekrar_deneyin_0f4a37)
                        },
                        color = ember
                    )
                }
            }
        }
    }
}
