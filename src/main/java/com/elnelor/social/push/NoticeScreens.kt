/*
 * Builds the notification screens for push delivery, all driven by a PushPort and its optional
 * store. ConversationOnScreen writes the shared AppVisibility.activeConversation while a
 * conversation is resumed. NotificationPermissionOnce uses the store's permissionAsked flag so the
 * system prompt appears at most once. NotificationSettings reads push.state() and
 * push.diagnostics() when first composed and again on every ON_RESUME, then renders status rows,
 * explanatory notes and buttons that open the system settings pages. The other helpers map states,
 * channel importances and stored result strings to localized text.
 */
package com.elnelor.social.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.cloud
import com.elnelor.social.ui.inkSoft
import com.elnelor.social.ui.navy
import java.text.DateFormat
import java.util.Date

/**
 * Button labels are kept as top-level lambda values, so every recomposition passes the same
 * instance to OutlinedButton.
 */
internal val openSettingsContent: @Composable RowScope.() -> Unit = {
    Text(localizedString(R.string.push_open_settings))
}

internal val openMessagesChannelContent: @Composable RowScope.() -> Unit = {
    Text(localizedString(R.string.push_open_messages_channel))
}

internal val openCallsChannelContent: @Composable RowScope.() -> Unit = {
    Text(localizedString(R.string.push_open_calls_channel))
}

internal val fullScreenSettingsContent: @Composable RowScope.() -> Unit = {
    Text(localizedString(R.string.push_full_screen_settings))
}

/** Marks the conversation as the one on screen while resumed and clears its notifications. */
@Composable
fun ConversationOnScreen(conversationId: String) {
    // The context is captured once so the observer can cancel notifications from inside the
    // lifecycle callback.
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the id and the lifecycle, so a new conversation id disposes the old observer, and
    // its onDispose clears the old id before the new observer registers.
    DisposableEffect(conversationId, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Resuming claims the active slot and cancels notifications already posted for
                // this conversation.
                Lifecycle.Event.ON_RESUME -> {
                    AppVisibility.activeConversation = conversationId
                    Notices.cancelConversation(context, conversationId)
                }
                // Clears only its own id, so a conversation that has already claimed the slot
                // keeps it. Example: if B resumes before A's pause arrives, A's pause leaves B
                // active.
                Lifecycle.Event.ON_PAUSE ->
                    if (AppVisibility.activeConversation == conversationId) {
                        AppVisibility.activeConversation = null
                    }
                else -> Unit
            }
        }
        // An observer added to a lifecycle that is already resumed receives ON_RESUME straight
        // away, so the conversation is marked even when the effect starts late.
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Same guard as on pause, so leaving composition never erases another conversation's
            // claim.
            if (AppVisibility.activeConversation == conversationId) {
                AppVisibility.activeConversation = null
            }
        }
    }
}

/** Asks for the notification permission once, on Android 13 and later. */
@Composable
fun NotificationPermissionOnce(push: PushPort) {
    // Without a store there is no place to remember the ask, so nothing is requested.
    val store = push.store ?: return
    // Below Android 13 POST_NOTIFICATIONS is not a runtime permission, so there is nothing to ask.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    // The result callback is empty; later state reads show whether the user granted the
    // permission.
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    // Keyed on Unit, so the check runs once each time this composable enters composition.
    LaunchedEffect(Unit) {
        if (push.state() == PushState.NOT_IN_THIS_BUILD) return@LaunchedEffect
        // Skips the prompt if notifications are already permitted or the prompt was shown before.
        if (Notices.permitted(context) || store.permissionAsked) return@LaunchedEffect
        // The flag is set before the launch, so a dismissed dialog or a process death still counts
        // as asked.
        store.permissionAsked = true
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * The when covers every PushState, so adding a state without a message fails to compile.
 */
@StringRes
private fun stateText(state: PushState): Int = when (state) {
    PushState.NOT_IN_THIS_BUILD -> R.string.push_state_not_built
    PushState.NO_PLAY_SERVICES -> R.string.push_state_no_play
    PushState.SERVER_OFF -> R.string.push_state_server_off
    PushState.PERMISSION_DENIED -> R.string.push_state_denied
    PushState.MESSAGES_OFF -> R.string.push_state_channel_off
    PushState.READY -> R.string.push_state_ready
}

/**
 * Branch order matters: IMPORTANCE_NONE (0) also satisfies the LOW test, so it is checked first.
 * Example: 1 (MIN) or 2 (LOW) maps to silent, 3 (DEFAULT) to no pop-up, and 4 or 5 to pop-up.
 * Negative values map to unknown.
 */
@StringRes
private fun importanceText(importance: Int): Int = when {
    importance < 0 -> R.string.push_channel_unknown
    importance == NotificationManager.IMPORTANCE_NONE -> R.string.push_channel_off
    importance <= NotificationManager.IMPORTANCE_LOW -> R.string.push_channel_silent
    importance == NotificationManager.IMPORTANCE_DEFAULT -> R.string.push_channel_no_popup
    else -> R.string.push_channel_popup
}

/** One diagnostics row: a label and a value that carries its meaning in words, not in colour alone. */
@Composable
private fun StatusRow(label: Int, value: String, good: Boolean) {
    // Values that are not good use a fixed red; good values use the navy theme colour.
    Text(
        "${localizedString(label)}: $value",
        fontSize = 14.sp,
        color = if (good) navy else Color(0xFFB3261E),
    )
}

/**
 * Opens the system page for one channel of this app. FLAG_ACTIVITY_NEW_TASK lets a non-activity
 * context start it.
 */
private fun openChannel(context: Context, channel: String) {
    context.startActivity(
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channel)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * Shows the notification state and diagnostics of this device, with shortcuts to the system
 * settings. The values are refreshed on every resume.
 */
@Composable
fun NotificationSettings(push: PushPort) {
    val context = LocalContext.current
    // Both values live in remember and change only through the resume observer below, so changes
    // made while this screen stays resumed are not shown.
    var state by remember { mutableStateOf(push.state()) }
    var diagnostics by remember { mutableStateOf(push.diagnostics()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Because the observer also receives a replayed ON_RESUME when added, both values are read
    // twice on first display.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                state = push.state()
                diagnostics = push.diagnostics()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The on and off words are resolved once and shared by the boolean rows.
    val on = localizedString(R.string.push_on)
    val off = localizedString(R.string.push_off)
    Column(
        Modifier
            .fillMaxWidth()
            .background(cloud, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("notification-settings"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            localizedString(R.string.push_title),
            fontWeight = FontWeight.SemiBold,
            color = navy,
        )
        Text(localizedString(stateText(state)), color = navy)

        // When diagnostics are null, all rows and notes in this block are skipped, while the
        // in-app note and the settings button still show.
        diagnostics?.let { d ->
            StatusRow(R.string.push_row_permission, if (d.permission) on else off, d.permission)
            StatusRow(R.string.push_row_app, if (d.appEnabled) on else off, d.appEnabled)
            // A channel counts as good only at IMPORTANCE_HIGH or above, where it can pop up.
            StatusRow(
                R.string.push_row_messages,
                localizedString(importanceText(d.messagesImportance)),
                d.messagesImportance >= NotificationManager.IMPORTANCE_HIGH,
            )
            StatusRow(
                R.string.push_row_calls,
                localizedString(importanceText(d.callsImportance)),
                d.callsImportance >= NotificationManager.IMPORTANCE_HIGH,
            )
            // The full-screen row appears only on Android 14 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                StatusRow(R.string.push_row_full_screen, if (d.fullScreen) on else off, d.fullScreen)
            }
            // The good flag is inverted here: Do Not Disturb being on is the bad case.
            StatusRow(R.string.push_row_dnd, if (d.doNotDisturb) on else off, !d.doNotDisturb)

            // Registered when the server side is on and a registration id is stored.
            val device = push.store
            val registered = device != null && device.serverEnabled && device.registrationId != null
            StatusRow(
                R.string.push_row_device,
                localizedString(if (registered) R.string.push_device_registered else R.string.push_device_not_registered),
                registered,
            )

            // The last recorded delivery outcome, with its time.
            push.store?.let { store ->
                store.lastResult?.let { kind ->
                    Text(
                        localizedString(
                            R.string.push_last,
                            DateFormat.getTimeInstance(DateFormat.SHORT)
                                .format(Date(store.lastResultAt)),
                            lastText(kind),
                        ),
                        fontSize = 13.sp,
                        color = inkSoft,
                    )
                }
            }

            // The note covers enabled channels that do not pop up, MIN to DEFAULT (1 to 3). A
            // channel that is off (0) gets no note, but the shortcut buttons below still cover it.
            if (d.permission && d.appEnabled &&
                d.messagesImportance in NotificationManager.IMPORTANCE_MIN until NotificationManager.IMPORTANCE_HIGH
            ) {
                Text(
                    localizedString(R.string.push_no_popup_note),
                    fontSize = 13.sp,
                    color = inkSoft,
                )
            }
            if (d.doNotDisturb) {
                Text(
                    localizedString(R.string.push_dnd_note),
                    fontSize = 13.sp,
                    color = inkSoft,
                )
            }
        }
        Text(
            localizedString(R.string.push_in_app_note),
            fontSize = 13.sp,
            color = inkSoft,
        )

        // The app settings button is hidden only when push is not in this build; every other state
        // shows it.
        if (state != PushState.NOT_IN_THIS_BUILD) {
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
                content = openSettingsContent,
            )
        }

        // Channel shortcuts, only while that channel does not pop up.
        if (diagnostics?.let {
                // The range starts at IMPORTANCE_NONE, so the button also appears for a channel
                // that is switched off (0 up to 3). The == true check treats null diagnostics as
                // no button.
                it.permission && it.appEnabled &&
                    it.messagesImportance in NotificationManager.IMPORTANCE_NONE until NotificationManager.IMPORTANCE_HIGH
            } == true
        ) {
            OutlinedButton(onClick = { openChannel(context, Notices.MESSAGES) }, content = openMessagesChannelContent)
        }
        if (diagnostics?.let {
                // Same rule for the calls channel, judged by its own importance.
                it.permission && it.appEnabled &&
                    it.callsImportance in NotificationManager.IMPORTANCE_NONE until NotificationManager.IMPORTANCE_HIGH
            } == true
        ) {
            OutlinedButton(onClick = { openChannel(context, Notices.CALLS) }, content = openCallsChannelContent)
        }

        // Full-screen intents need a special access on Android 14 and later.
        if (state == PushState.READY && !Notices.canUseFullScreen(context) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ) {
            // Shown only in the READY state, when Notices reports full-screen intents as
            // unavailable.
            Text(
                localizedString(R.string.push_full_screen_note),
                fontSize = 13.sp,
                color = inkSoft,
            )
            // This settings action identifies the app through a package: URI rather than the
            // EXTRA_APP_PACKAGE extra used above.
            OutlinedButton(onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }, content = fullScreenSettingsContent)
        }

        // The limits note appears only in the READY state.
        if (state == PushState.READY) {
            Text(
                localizedString(R.string.push_limits_note),
                fontSize = 13.sp,
                color = inkSoft,
            )
        }
    }
}

/**
 * Maps the stored result string to a message. "in_app" and "suppressed" share one message, five
 * outcomes collapse to "nothing new", and any unknown string falls back to the generic message.
 */
@Composable
private fun lastText(result: String): String = localizedString(
    when (result) {
        "shown" -> R.string.push_last_shown
        "missed" -> R.string.push_last_missed
        "in_app" -> R.string.push_last_in_app
        "suppressed" -> R.string.push_last_in_app
        "blocked_by_settings" -> R.string.push_last_blocked
        "already_read", "gone", "stale", "cleared", "duplicate" -> R.string.push_last_nothing_new
        else -> R.string.push_last_other
    },
)
