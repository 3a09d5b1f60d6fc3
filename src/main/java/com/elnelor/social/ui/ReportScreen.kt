package com.elnelor.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.ReportReason
import com.elnelor.social.i18n.localizedString
import kotlinx.coroutines.launch

private val reasonLabels = mapOf(
    ReportReason.SPAM to R.string.reason_spam,
    ReportReason.HARASSMENT to R.string.reason_harassment,
    ReportReason.HATE to R.string.reason_hate,
    ReportReason.VIOLENCE to R.string.reason_violence,
    ReportReason.SEXUAL to R.string.reason_sexual,
    ReportReason.SELF_HARM to R.string.reason_self_harm,
    ReportReason.ILLEGAL to R.string.reason_illegal,
    ReportReason.OTHER to R.string.reason_other,
)

/** Reports a post, comment, user, story, live stream or stream message ([kind]; a message's [id] is "<stream id>:<message id>") with a reason and optional details. */
@Composable
internal fun ReportScreen(app: AppViewModel, kind: String, id: String, onBack: () -> Unit) {
    val send: suspend (ReportReason, String) -> Unit = when (kind) {
        "post" -> ReportPostAction(app, id)::invoke
        "comment" -> ReportCommentAction(app, id)::invoke
        "user" -> ReportUserAction(app, id)::invoke
        "story" -> { reason, details -> app.api.reportStory(id, reason, details) }
        "stream_message" -> { reason, details -> reportStreamMessage(app, id.substringBefore(':'), id.substringAfter(':'), reason, details) }
        else -> { reason, details -> reportStream(app, id, reason, details) }
    }
    val reason = rememberSaveable { mutableStateOf(ReportReason.SPAM) }
    val details = rememberSaveable { mutableStateOf("") }
    val sent = rememberSaveable { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsScreens.backIcon)
            Text(localizedString(R.string.report_title), color = navy)
        }
        if (sent.value) {
            Text(localizedString(R.string.report_sent), color = navy)
            return@Column
        }
        Text(localizedString(R.string.report_reason), color = inkSoft)
        reasonLabels.forEach { (choice, label) ->
            Row(Modifier.selectable(reason.value == choice, role = Role.RadioButton) { reason.value = choice }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = reason.value == choice, onClick = null)
                Text(localizedString(label))
            }
        }
        OutlinedTextField(
            value = details.value,
            onValueChange = { details.value = it },
            label = { Text(localizedString(R.string.report_details)) },
            modifier = Modifier.fillMaxWidth(),
        )
        ErrorText(error)
        Button(
            onClick = {
                sending = true
                error = null
                scope.launch {
                    try {
                        submitReport(send, reason, details, sent)
                    } catch (e: ApiException) {
                        if (e.status == 401) SignedOutAction(app)() else error = e.code
                    } finally {
                        sending = false
                    }
                }
            },
            enabled = !sending,
            content = ComposableSingletonsScreens.sendReportText,
        )
    }
}
