package com.elnelor.social.push

import android.content.Context
import com.elnelor.social.R
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.NotificationKind
import com.elnelor.social.i18n.L10n

/**
 * Turns notification data into a system notification.
 *
 * The push carries only what routes it — its kind, the conversation, call or
 * notification it concerns, and a sequence where one applies. What is shown is
 * fetched from the server.
 *
 * [api] is resolved per call, because there may be no signed-in session.
 */
class PushHandler(
    private val context: Context,
    private val store: PushStore,
    private val api: () -> ApiClient?,
) {

    /** Handles one push and reports what became of it. */
    suspend fun handle(data: Map<String, String>): PushResult = try {
        val registration = data["r"]
        val session = api()
        // A push without a registration is treated as addressed elsewhere, never as this
        // account's.
        if (session == null || registration == null || registration != store.registrationId) {
            // No session, or the push was addressed to another registration.
            PushResult.NOT_FOR_THIS_ACCOUNT
        } else {
            when (data["t"]) {
                "message" -> {
                    val conversation = data["c"] ?: return PushResult.UNKNOWN
                    val seq = data["s"]?.toLongOrNull() ?: return PushResult.UNKNOWN
                    message(session, conversation, seq)
                }
                "read" -> {
                    val conversation = data["c"] ?: return PushResult.UNKNOWN
                    val readSeq = data["s"]?.toLongOrNull() ?: return PushResult.UNKNOWN
                    readElsewhere(conversation, readSeq)
                }
                "refresh" -> {
                    val conversation = data["c"] ?: return PushResult.UNKNOWN
                    refresh(session, conversation)
                }
                "call" -> {
                    val callId = data["id"] ?: return PushResult.UNKNOWN
                    call(session, callId, quiet = data["q"] == "1")
                }
                "call_state" -> {
                    val callId = data["id"] ?: return PushResult.UNKNOWN
                    callState(session, callId)
                }
                "activity" -> {
                    val notification = data["n"] ?: return PushResult.UNKNOWN
                    activity(session, notification)
                }
                "mail" -> {
                    val uid = data["u"]?.toLongOrNull() ?: return PushResult.UNKNOWN
                    val validity = data["v"]?.toLongOrNull() ?: return PushResult.UNKNOWN
                    mail(session, uid, validity, registration)
                }
                "mail_clear" -> refreshMailNotice(session)
                else -> PushResult.UNKNOWN
            }
        }
    } catch (error: ApiException) {
        // The item is gone or the session is no longer valid: clear whatever the
        // push identified.
        if (error.status == 404 || error.status == 401) {
            // Only the key the push carried is cleared; a push naming no item cancels nothing but
            // still reports GONE.
            data["c"]?.let { Notices.cancelConversation(context, it) }
            data["id"]?.let { Notices.cancelCall(context, it) }
            data["n"]?.let { Notices.cancelActivity(context, it) }
            PushResult.GONE
        } else throw error
    }

    /** Re-checks the mail notice against the mail the server still has unseen. */
    private suspend fun refreshMailNotice(session: ApiClient): PushResult {
        if (!Notices.hasMail(context)) return PushResult.CLEARED
        val registration = store.registrationId ?: return PushResult.NOT_FOR_THIS_ACCOUNT
        val allowed = session.settings().notifyEmail
        val status = session.mailStatus()
        // Fetching starts at mailUid - 1 so the last shown UID is included; with no UID stored
        // yet, nothing is fetched and the notice is cleared below.
        val changes = if (allowed && (status.unread ?: 0L) > 0L && store.mailUid > 0L) {
            session.mailChanges("INBOX", store.mailValidity, store.mailUid - 1)
        } else null
        // The registration is checked again after the network calls, since the account may have
        // changed while they were in flight; a notice must not go up for a registration no longer
        // held.
        if (registration != store.registrationId) return PushResult.NOT_FOR_THIS_ACCOUNT
        val latest = if (allowed && (status.unread ?: 0L) != 0L && changes != null &&
            changes.uidValidity == store.mailValidity
        ) changes.unseen.filter(changes.present::contains).maxOrNull() else null
        if (latest == null) {
            Notices.cancelMail(context)
            return PushResult.CLEARED
        }
        // The unread count falls back to 1 because a notice is shown only once some unseen mail
        // remains.
        return if (Notices.showMail(context, latest, store.mailValidity, registration, status.unread ?: 1, true)) PushResult.SHOWN
        else PushResult.BLOCKED_BY_SETTINGS
    }

    private suspend fun mail(api: ApiClient, uid: Long, validity: Long, registration: String): PushResult {
        if (uid <= 0 || validity <= 0) return PushResult.UNKNOWN
        // Within one validity, UIDs only grow, so a UID at or below the last shown one is a
        // replay. A different validity resets this, as old UIDs no longer compare.
        if (store.mailValidity == validity && uid <= store.mailUid) return PushResult.DUPLICATE
        if (!api.settings().notifyEmail) return PushResult.BLOCKED_BY_SETTINGS
        val status = api.mailStatus()
        if (status.state != "active") {
            Notices.cancelMail(context)
            return PushResult.ALREADY_READ
        }
        if ((status.unread ?: 0L) == 0L) {
            Notices.cancelMail(context)
            return PushResult.ALREADY_READ
        }
        val changes = api.mailChanges("INBOX", validity, uid - 1)
        // The fetch starts at uid - 1 so the pushed UID itself falls in the range; it counts only
        // if it is still both unseen and present under the same validity.
        if (changes.uidValidity != validity || uid !in changes.unseen || uid !in changes.present) return PushResult.STALE
        // Checked after the fetches, as the account may have changed while they ran.
        if (store.registrationId != registration) return PushResult.NOT_FOR_THIS_ACCOUNT
        if (!Notices.channelOn(context, Notices.EMAIL)) return PushResult.BLOCKED_BY_SETTINGS
        if (!Notices.showMail(context, uid, validity, registration, status.unread ?: 1)) return PushResult.BLOCKED_BY_SETTINGS
        // Advance only after the notice was actually shown, so a refused push is not
        // treated as a duplicate later.
        store.mailValidity = validity; store.mailUid = uid
        return PushResult.SHOWN
    }

    private suspend fun message(api: ApiClient, conversation: String, seq: Long): PushResult {
        // The conversation is open on screen.
        if (AppVisibility.inForeground && AppVisibility.activeConversation == conversation) {
            return PushResult.SUPPRESSED
        }
        // Replays of a message already handled stop here, before any fetch.
        if (seq <= store.notifiedSeq(conversation)) return PushResult.DUPLICATE
        val summary = api.conversation(conversation)
        if (summary.readSeq >= seq || summary.unread == 0L) {
            // Already read before this arrived.
            Notices.cancelConversation(context, conversation)
            return PushResult.ALREADY_READ
        }
        val unread = api.messages(conversation).items
            .filter { !it.fromMe && !it.deleted && it.seq > summary.readSeq }
            .takeLast(6)
        // Checked again because the conversation may have been opened while the fetches ran.
        if (AppVisibility.inForeground && AppVisibility.activeConversation == conversation) {
            return PushResult.SUPPRESSED
        }
        if (unread.isEmpty()) return PushResult.ALREADY_READ
        if (!Notices.channelOn(context, Notices.MESSAGES)) return PushResult.BLOCKED_BY_SETTINGS
        val peer = summary.peer.displayName
        val shown = Notices.showConversation(context, conversation, peer, unread)
        // Record the newest sequence handled.
        store.setNotified(conversation, unread.maxOf { it.seq })
        return if (shown) PushResult.SHOWN else PushResult.BLOCKED_BY_SETTINGS
    }

    /**
     * Some other device of this account has read up to this sequence. A push carrying
     * a stale sequence arrived behind one already handled, so it must not clear the
     * notice a newer message has put up.
     */
    fun readElsewhere(conversation: String, readSeq: Long): PushResult {
        // Equal passes, so a read up to exactly the notified sequence still clears the notice.
        if (readSeq < store.notifiedSeq(conversation)) return PushResult.STALE
        Notices.cancelConversation(context, conversation)
        return PushResult.CLEARED
    }

    /**
     * Refreshes the mail notice and clears notices for conversations the server
     * reports as read.
     */
    suspend fun reconcile() {
        val session = api() ?: return
        // A mail failure must not stop the conversations from being reconciled.
        runCatching { refreshMailNotice(session) }
        for (conversation in Notices.shownConversations(context)) {
            val seq = store.notifiedSeq(conversation)
            try {
                val server = session.conversation(conversation)
                // A newer message that arrived while this was in flight must stand.
                if (store.notifiedSeq(conversation) != seq) continue
                if (server.readSeq >= seq || server.unread == 0L) {
                    Notices.cancelConversation(context, conversation)
                }
            } catch (error: ApiException) {
                // Gone for this account.
                if (error.status == 404) Notices.cancelConversation(context, conversation)
                // No connection or no longer signed in: stop, keeping what is up.
                else if (error.status == 0 || error.status == 401) return
            }
        }
    }

    private suspend fun refresh(api: ApiClient, conversation: String): PushResult {
        // A refresh carries no sequence, so it is honoured only while a notice for
        // this conversation is already visible.
        if (conversation !in Notices.shownConversations(context)) return PushResult.STALE
        val summary = api.conversation(conversation)
        val unread = api.messages(conversation).items
            .filter { !it.fromMe && !it.deleted && it.seq > summary.readSeq }
            .takeLast(6)
        if (unread.isEmpty()) {
            Notices.cancelConversation(context, conversation)
            return PushResult.CLEARED
        }
        Notices.showConversation(
            context, conversation, summary.peer.displayName, unread, overwriting = true,
        )
        return PushResult.SHOWN
    }

    private suspend fun activity(api: ApiClient, id: String): PushResult {
        val item = api.notification(id)
        // The mention setting is checked first, so a muted mention is reported as blocked even
        // when it is gone or read.
        if (item.kind == NotificationKind.MENTION && !api.settings().notifyMention) return PushResult.BLOCKED_BY_SETTINGS
        if (!item.available) {
            return PushResult.GONE
        }
        if (item.read) {
            return PushResult.ALREADY_READ
        }
        if (!Notices.channelOn(context, Notices.ACTIVITY)) {
            return PushResult.BLOCKED_BY_SETTINGS
        }
        // A missing actor gives an empty name in the text.
        val name = item.actor?.displayName.orEmpty()
        val body = when (item.kind) {
            NotificationKind.MENTION -> L10n.text(R.string.notification_mention, name)
            NotificationKind.FOLLOW  -> L10n.text(R.string.notification_follow, name)
            NotificationKind.FOLLOW_REQUEST -> L10n.text(R.string.notification_follow_request, name)
            NotificationKind.FOLLOW_ACCEPT -> L10n.text(R.string.notification_follow_accept, name)
            NotificationKind.LIKE    -> L10n.text(R.string.notification_like, name)
            NotificationKind.COMMENT -> L10n.text(R.string.notification_comment, name)
        }
        return if (Notices.showActivity(context, id, body)) PushResult.SHOWN else PushResult.BLOCKED_BY_SETTINGS
    }

    private suspend fun call(api: ApiClient, id: String, quiet: Boolean = false): PushResult {
        val call = api.call(id)
        // The caller's own device needs nothing, and a call no longer ringing here
        // should not come back.
        if (call.isCaller || !call.here || call.state !in listOf("inviting", "ringing")) {
            Notices.cancelCall(context, id)
            return PushResult.STALE
        }
        // In the foreground the call is left to the app, and the server is not told this device
        // rings.
        if (AppVisibility.inForeground) return PushResult.IN_APP
        if (!Notices.showIncomingCall(context, call, quiet)) return PushResult.BLOCKED_BY_SETTINGS
        try {
            // Tell the server this device is ringing.
            api.callRinging(id)
        } catch (error: ApiException) {
            // The server refused: the notice must not ring for this call.
            if (error.status != 0) {
                Notices.cancelCall(context, id)
                return PushResult.STALE
            }
        }
        return PushResult.SHOWN
    }

    /**
     * Clears the call notice once the call is no longer ringing here, showing a
     * missed call where there was one.
     */
    private suspend fun callState(api: ApiClient, id: String): PushResult {
        val call = api.call(id)
        // Still ringing here: nothing to change.
        if (call.here && call.state in listOf("inviting", "ringing")) return PushResult.UNKNOWN
        Notices.cancelCall(context, id)
        // Not missed: nothing more to show.
        if (!call.missed) return PushResult.CLEARED
        Notices.showMissedCall(context, call)
        return PushResult.MISSED
    }

    /** Declines the call from its notice, without opening the app. */
    suspend fun decline(id: String): Boolean {
        val api = api() ?: return false
        // The notice is cleared before the request, so it goes away even when ending the call
        // fails.
        Notices.cancelCall(context, id)
        return try { api.endCall(id); true } catch (_: ApiException) { false }
    }
}
