/*
 * Shows the current app language on a full-width button that opens a scrollable radio dialog
 * listing a system-default entry followed by each language. Tapping a row closes the dialog,
 * applies the code through L10n.setLanguage and then re-registers notification channels. Cancel or
 * dismissal changes nothing.
 */
package com.elnelor.social.i18n

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.push.Notices

@Composable
fun LanguagePreference() {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // The selection is read once per composition and compared with each row's code to mark the
    // checked radio.
    val tag = L10n.selection
    // A non-system tag is looked up by its position in L10n.languages, so L10n.names must stay
    // index-aligned with it.
    val currentLabel = if (tag == L10n.SYSTEM) L10n.text(R.string.language_system)
        else L10n.names[L10n.languages.indexOf(tag)]
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth().testTag("language-settings")) {
        Text(L10n.text(R.string.language_current, currentLabel))
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text(stringResource(android.R.string.cancel)) } },
            title = { Text(stringResource(R.string.language_title)) },
            text = {
                Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
                    Text(L10n.text(R.string.language_note), style = MaterialTheme.typography.bodySmall)
                    // SYSTEM is always listed first; zip pairs each language code with its name
                    // and stops at the shorter list.
                    val entries = listOf(L10n.SYSTEM to L10n.text(R.string.language_system)) +
                        L10n.languages.zip(L10n.names)
                    for ((code, name) in entries) {
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("language-$code")
                                .clickable(role = Role.RadioButton) {
                                    // The dialog is closed before the language is applied.
                                    open = false
                                    L10n.setLanguage(context, code)
                                    // Re-register the notification channels so their names follow the new language.
                                    Notices.ensureChannels(context)
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null onClick leaves the radio purely visual, so the whole row of
                            // at least 48dp is the touch target and announces itself as a radio
                            // button.
                            RadioButton(selected = code == tag, onClick = null)
                            Text(name, Modifier.weight(1f).padding(horizontal = 8.dp))
                        }
                    }
                }
            },
        )
    }
}
