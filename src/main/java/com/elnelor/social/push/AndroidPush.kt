/*
 * Reports whether push notifications can work on this device and registers this installation with
 * the server for Firebase Messaging delivery. state() checks its conditions in a fixed order and
 * returns the first one that fails, so a build without configuration reports that before any Play
 * Services or permission problem. register() first saves the server-enabled flag to the shared
 * store, then fetches a token and saves the registration id that canRing later requires.
 * Read-elsewhere and reconcile work is handed to a PushHandler built on the same store, and only
 * reconcile gives it an API client.
 */
package com.elnelor.social.push

import android.content.Context
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Android implementation of [PushPort] over Firebase Messaging + Play Services. */
class AndroidPush(
    private val context: Context,
    private val configured: () -> Boolean = { Firebase.configured },
    private val hasPlayServices: (() -> Boolean)? = null,
) : PushPort {

    override val store = PushStore(context)

    // An injected check wins when one is given; otherwise any Play Services result other than
    // SUCCESS counts as unavailable.
    private fun playServices(): Boolean = hasPlayServices?.invoke()
        ?: (GoogleApiAvailabilityLight.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)

    override fun state(): PushState = when {
        !configured() -> PushState.NOT_IN_THIS_BUILD
        !playServices() -> PushState.NO_PLAY_SERVICES
        !store.serverEnabled -> PushState.SERVER_OFF
        !Notices.permitted(context) -> PushState.PERMISSION_DENIED
        !Notices.channelOn(context, Notices.MESSAGES) -> PushState.MESSAGES_OFF
        else -> PushState.READY
    }

    // Beyond READY, this needs a stored registration id, so it stays false until register() has
    // succeeded once, and the calls channel is checked apart from the messages channel.
    override val canRing: Boolean
        get() = state() == PushState.READY &&
            store.registrationId != null &&
            Notices.channelOn(context, Notices.CALLS)

    // Bridges the Task callback to a coroutine; a failed task resumes with null instead of
    // throwing, which register() takes as a signal to stop quietly.
    private suspend fun fcmToken(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                cont.resume(if (task.isSuccessful) task.result else null)
            }
    }

    override suspend fun register(api: ApiClient) {
        try {
            val status = api.pushStatus(store.installationId)
            store.serverEnabled = status.serverEnabled
            // serverEnabled is saved before these checks, so state() follows the server even when
            // this device cannot get a token.
            if (!Firebase.start(context) || !playServices()) return
            val token = fcmToken() ?: return
            store.fcmToken = token
            val registration = api.registerPushDevice(
                store.installationId, token, 33,
            )
            // Reached only after both API calls succeed; an ApiException at either one leaves the
            // earlier registrationId in place.
            store.registrationId = registration.registrationId
        } catch (_: ApiException) {
            // Registration is best effort; API failures are ignored.
        }
    }

    override suspend fun unregister(api: ApiClient) {
        try {
            api.unregisterPushDevice(store.installationId)
        } catch (_: ApiException) {
            // Unregistration is best effort; API failures are ignored.
        }
    }

    override fun forgetAccount() {
        store.forgetAccount()
        Notices.cancelAll(context)
    }

    override fun readElsewhere(conversation: String, readSeq: Long) {
        // The provider returns null, so the handler gets no API client on this path.
        PushHandler(context, store) { null }.readElsewhere(conversation, readSeq)
    }

    override suspend fun reconcile(api: ApiClient) {
        PushHandler(context, store) { api }.reconcile()
    }

    override fun diagnostics(): NoticeDiagnostics = Notices.diagnostics(context)
}
