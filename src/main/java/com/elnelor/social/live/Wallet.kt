package com.elnelor.social.live

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnelor.social.R
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.AppIcons
import com.elnelor.social.ui.AppViewModel
import com.elnelor.social.ui.inkSoft
import com.elnelor.social.ui.navy

/** The wallet: balance, then the transaction history or the received gifts, each paged. */
@Composable
fun WalletScreen(app: AppViewModel, onBack: () -> Unit) {
    val wallet = viewModel(key = "wallet") { WalletViewModel(app.api) { app.signedOut() } }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(AppIcons.Back, localizedString(R.string.back), tint = navy) }
            Text(localizedString(R.string.wallet_nav), style = MaterialTheme.typography.headlineMedium, color = navy)
        }
        Text(
            localizedString(R.string.wallet_balance_label) + " " + (wallet.balance?.let { L10n.number(it) } ?: "…"),
            color = navy, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        TabRow(selectedTabIndex = tab) {
            Tab(tab == 0, onClick = { tab = 0 }, text = ComposableSingletonsGiftScreens.historyTab)
            Tab(tab == 1, onClick = { tab = 1 }, text = ComposableSingletonsGiftScreens.receivedTab)
        }
        LazyColumn(Modifier.weight(1f)) {
            if (tab == 0) {
                items(wallet.entries.size, key = { wallet.entries[it].id }) { EntryRow(wallet.entries[it]) }
            } else {
                wallet.summary?.let { summary ->
                    item {
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Text(localizedString(R.string.wallet_received_total) + " " + L10n.number(summary.totalCoins), color = navy)
                            if (summary.isTrial) Text(localizedString(R.string.wallet_trial_note), color = inkSoft)
                        }
                    }
                }
                items(wallet.received.size, key = { wallet.received[it].id }) { ReceivedRow(wallet.received[it]) }
            }
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    val more = if (tab == 0) wallet.hasMoreEntries else wallet.hasMoreReceived
                    when {
                        wallet.loading -> CircularProgressIndicator()
                        wallet.errorCode != null -> TextButton(onClick = wallet::load, content = ComposableSingletonsLiveScreens.retryLabel)
                        more -> TextButton(
                            onClick = if (tab == 0) wallet::moreEntries else wallet::moreReceived,
                            content = ComposableSingletonsGiftScreens.moreLabel,
                        )
                        tab == 0 && wallet.entries.isEmpty() -> Text(localizedString(R.string.wallet_history_empty), color = inkSoft)
                    }
                }
            }
        }
    }
}
