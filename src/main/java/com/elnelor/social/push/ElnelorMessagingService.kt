package com.elnelor.social.push

import android.content.Context
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.data.PushReceipt
import com.elnelor.social.data.newApiClient
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The push sink. Each push is handled by PushHandler and its result is stored and, unless the
 * push was meant for another account, reported back to the server.
 *
 * Handling has a deadline: a push that is not handled in time is recorded as "timeout".
 * The receipt is best-effort.
 */
class ElnelorMessagingService : FirebaseMessagingService() {

    private fun client(): ApiClient? =
        KeystoreSessionStore(this).load()?.let { newApiClient(this) { it } }

    override fun onMessageReceived(message: RemoteMessage) {
        val store = PushStore(this)
        val client = client()
        val handler = PushHandler(this, store) { client }
        // runBlocking is acceptable here because onMessageReceived runs off the main thread and
        // the push must be fully handled before returning.
        val result = runBlocking {
            withTimeoutOrNull(HANDLE_LIMIT_MS) {
                try {
                    handler.handle(message.data).wireName()
                } catch (e: ApiException) {
                    "error"
                }
            }
        } ?: "timeout"
        // Stored before the receipt is sent, so the local result survives even when reporting
        // fails or times out.
        store.lastResult = result

        // Delivery delay in milliseconds, left null when FCM gives no send time (zero or less); a
        // push sent at 1000 and received at 1450 gives 450.
        val delayMs = message.sentTime.takeIf { it > 0 }?.let { System.currentTimeMillis() - it }
        // Pushes meant for another account are not reported.
        if (result != "not_for_this_account" && client != null) {
            report(context = this, api = client, push = message.data["p"], result = result, delayMs = delayMs)
        }
    }

    override fun onNewToken(token: String) {
        val store = PushStore(this)
        store.fcmToken = token
        // Without a saved session the token is kept locally and registration is not attempted.
        val client = client() ?: return
        runBlocking {
            withTimeoutOrNull(HANDLE_LIMIT_MS) {
                try {
                    val registration = client.registerPushDevice(store.installationId, token, 33)
                    store.registrationId = registration.registrationId
                } catch (e: ApiException) {
                    // The token stays stored locally without a registration id.
                }
            }
        }
    }

    private companion object {
        const val HANDLE_LIMIT_MS = 8_000L
        const val RECEIPT_LIMIT_MS = 3_000L

        /** Best-effort: failures are swallowed and never retried. */
        fun report(context: Context, api: ApiClient, push: String?, result: String, delayMs: Long?) {
            // Pushes without a "p" id cannot be matched on the server, so no receipt is sent.
            push ?: return
            // Notification settings are read on every receipt, so the server sees the state at
            // delivery time.
            val diagnostics = Notices.diagnostics(context)
            runBlocking {
                withTimeoutOrNull(RECEIPT_LIMIT_MS) {
                    // runCatching swallows every failure, including non-API ones, so reporting
                    // never affects push handling.
                    runCatching {
                        api.pushReceipt(
                            PushReceipt(
                                push = push,
                                result = result,
                                permission = diagnostics.permission,
                                appEnabled = diagnostics.appEnabled,
                                messagesImportance = diagnostics.messagesImportance,
                                callsImportance = diagnostics.callsImportance,
                                interruptionFilter = diagnostics.interruptionFilter,
                                fullScreen = diagnostics.fullScreen,
                                delayMs = delayMs,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The lowercase enum name is the wire value, so renaming a PushResult constant changes what the
 * server receives.
 */
internal fun PushResult.wireName(): String = name.lowercase()
