package com.elnelor.social.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnelor.social.R
import com.elnelor.social.data.SearchHit
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The per-hit row of the search overlay's `LazyColumn.items`. Each row is a clamped excerpt (`maxLines = 2`,
 * ellipsis) preceded by the sender name and the message's locale-formatted date and time; tapping it closes the
 * overlay ([onClose]) and asks [chat] to reveal that message. The `semantics` block gives TalkBack one label and
 * reports the row as a button.
 */
internal class SearchHitItem(
    private val items: List<SearchHit>,
    private val onClose: () -> Unit,
    private val chat: ChatViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val hit = items[i]
        val whoLabel = if (hit.fromMe) localizedString(R.string.messages_you_word) else hit.sender
        // May yield null, in which case whenLabel below is empty and the header shows only the
        // name and separator.
        val parsedTime = localDateTime(hit.createdAt)
        val whenLabel = parsedTime?.format(
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(L10n.locale()),
        ) ?: ""
        // One string carries sender, time and excerpt, so the click label and the spoken label
        // always agree.
        val rowDescription = localizedString(R.string.messages_search_hit, whoLabel, whenLabel, hit.excerpt)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(onClickLabel = rowDescription) {
                    // The overlay is closed before reveal is asked for, so the revealed message is
                    // not hidden behind it.
                    onClose()
                    chat.reveal(hit.seq)
                }
                .clearAndSetSemantics {
                    contentDescription = rowDescription
                    role = Role.Button
                }
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("$whoLabel · $whenLabel", color = inkSoft, fontSize = 12.sp)
            Text(hit.excerpt, color = ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        HorizontalDivider(color = line)
    }
}
