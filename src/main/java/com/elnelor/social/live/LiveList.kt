package com.elnelor.social.live

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnelor.social.R
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.StreamInfo
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.AppIcons
import com.elnelor.social.ui.AppViewModel
import com.elnelor.social.ui.inkSoft
import com.elnelor.social.ui.navy

/** The live list: streams on air, paged, with retry on errors; a row opens the watch screen. */
@Composable
fun LiveListScreen(app: AppViewModel, onBack: () -> Unit, onOpen: (String) -> Unit, onGoLive: () -> Unit) {
    val list = viewModel(key = "live") { LiveListViewModel(app.api) { app.signedOut() } }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(AppIcons.Back, localizedString(R.string.back), tint = navy) }
            Text(localizedString(R.string.live_title), style = MaterialTheme.typography.headlineMedium, color = navy, modifier = Modifier.weight(1f))
            TextButton(onClick = onGoLive, content = ComposableSingletonsLiveScreens.startEntryLabel)
        }
        LazyColumn(Modifier.weight(1f)) {
            items(list.items.size, key = { list.items[it].id }) { StreamRow(list.items[it]) { s -> onOpen(s.id) } }
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    when {
                        list.loading -> CircularProgressIndicator()
                        list.errorCode != null -> TextButton(onClick = list::retry, content = ComposableSingletonsLiveScreens.retryLabel)
                        list.items.isEmpty() -> Text(localizedString(R.string.live_empty), color = inkSoft)
                        list.hasMore -> TextButton(onClick = list::more, content = ComposableSingletonsLiveScreens.moreLabel)
                    }
                }
            }
        }
    }
}

/** A profile's "live now": shown while the user's stream is on air; a tap opens the watch screen. */
@Composable
fun ProfileLiveNow(app: AppViewModel, username: String, onOpen: (String) -> Unit) {
    var stream by remember(username) { mutableStateOf<StreamInfo?>(null) }
    LaunchedEffect(username) {
        stream = try {
            app.api.userStream(username).stream?.takeIf { !it.finished }
        } catch (e: ApiException) {
            if (e.status == 401) app.signedOut()
            null
        }
    }
    stream?.let { shown ->
        TextButton(onClick = { onOpen(shown.id) }) {
            LiveDot()
            Spacer(Modifier.size(8.dp))
            Text(localizedString(R.string.live_on_profile), color = navy, fontWeight = FontWeight.SemiBold)
        }
    }
}
