package com.elnelor.social.live

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.data.ReceivedGift
import com.elnelor.social.data.WalletEntry
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.ember
import com.elnelor.social.ui.inkSoft
import com.elnelor.social.ui.navy

/** One wallet transaction: its kind and time, the change and the balance after it. */
@Composable
internal fun EntryRow(entry: WalletEntry) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            val kind = when (entry.kind) {
                "gift" -> localizedString(R.string.wallet_kind_gift)
                "grant" -> localizedString(R.string.wallet_kind_grant)
                "reversal" -> localizedString(R.string.wallet_kind_reversal)
                else -> entry.kind
            }
            Text(kind, color = navy, fontWeight = FontWeight.SemiBold)
            Text(L10n.dateTime(entry.createdAt), color = inkSoft)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text((if (entry.delta > 0) "+" else "") + L10n.number(entry.delta), color = if (entry.delta < 0) ember else navy)
            Text(localizedString(R.string.wallet_entry_after) + " " + L10n.number(entry.balanceAfter), color = inkSoft)
        }
    }
}

/** One received gift: what, how many, from whom and its coins; reversed gifts say so. */
@Composable
internal fun ReceivedRow(gift: ReceivedGift) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${gift.giftName} × ${gift.quantity}", color = navy, fontWeight = FontWeight.SemiBold)
            Text(gift.senderName ?: localizedString(R.string.wallet_received_gone), color = inkSoft)
        }
        Text(
            if (gift.reversed) localizedString(R.string.wallet_received_reversed) else L10n.number(gift.coins),
            color = if (gift.reversed) ember else navy,
        )
    }
}
