package com.elnelor.social.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.data.StreamInfo
import com.elnelor.social.data.StreamMessage
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.UserAvatar
import com.elnelor.social.ui.ember
import com.elnelor.social.ui.inkSoft
import com.elnelor.social.ui.navy

/** The red "live" dot. */
@Composable
internal fun LiveDot() {
    Box(Modifier.size(8.dp).clip(CircleShape).background(ember))
}

/** One stream of the live list: broadcaster, title and viewers; a tap opens it. */
@Composable
internal fun StreamRow(stream: StreamInfo, onOpen: (StreamInfo) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onOpen(stream) }.padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(stream.broadcaster.avatarId, stream.broadcaster.displayName, 44.dp)
        Column(Modifier.weight(1f)) {
            Text(stream.title, color = navy, fontWeight = FontWeight.SemiBold)
            Text(stream.broadcaster.displayName, color = inkSoft)
        }
        LiveDot()
        Text(localizedString(R.string.live_viewers, stream.viewerCount), color = inkSoft)
    }
}

/** One chat message over the stream; a tap opens the message menu when it is offered. */
@Composable
internal fun ChatLine(message: StreamMessage, menuEnabled: Boolean, onMenu: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = menuEnabled, onClick = onMenu).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(message.author.displayName, color = Color.White, fontWeight = FontWeight.SemiBold)
        Text(message.body, color = Color.White)
    }
}
