/*
 * Holds the signed-in session and the per-account services built on one ApiClient, and exposes
 * session state and a pending notice target as StateFlows. The client reads the token through a
 * lambda, so signing in or out changes later requests without rebuilding it. An accountVersion
 * counter is bumped on sign-in, sign-out and accepted account changes. Background replies compare
 * the generation and token they captured before writing, so stale replies are dropped. signedOut
 * closes and recreates the per-account objects, while api and liveExclusive last as long as the
 * ViewModel.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.call.CallCenter
import com.elnelor.social.call.CallPlatform
import com.elnelor.social.call.NoCallPlatform
import com.elnelor.social.data.Account
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.AuthResponse
import com.elnelor.social.data.SessionStore
import com.elnelor.social.live.LiveExclusive
import com.elnelor.social.live.LivePlatform
import com.elnelor.social.live.NoLivePlatform
import com.elnelor.social.push.NoPush
import com.elnelor.social.push.NoticeTarget
import com.elnelor.social.push.PushPort
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    private val store: SessionStore,
    private val callPlatform: CallPlatform = NoCallPlatform,
    val livePlatform: LivePlatform = NoLivePlatform,
    val push: PushPort = NoPush,
    private val chatKit: ChatMediaKit = ChatMediaKit.inert(),
    private val newClient: (() -> String?) -> ApiClient,
) : ViewModel() {
    /**
     * Volatile so a token written by sign-in or sign-out is seen by coroutines and by the client's
     * token lambda.
     */
    @Volatile private var token: String? = store.load()
    /**
     * Generation stamp: restore and refreshAccount capture it, and drop their reply if it has
     * moved since.
     */
    private val accountVersion = AtomicLong(0)
    /**
     * Built once; the lambda is evaluated per request, so it reports the current token or null.
     */
    val api = newClient { token }
    var postStore: PostStore = PostStore(); private set
    var photos: PhotoLoader = PhotoLoader(api::photo); private set
    var videos: VideoPlayback = VideoPlayback(api, postStore); private set
    /** Recreated on sign-out. */
    var notifications: NotificationCenter = NotificationCenter(api, ::signedOut); private set
    var messaging: MessagingCenter = newMessaging(); private set
    /**
     * Compose state, so UI reading calls recomposes when signedOut swaps in a new CallCenter.
     */
    var calls: CallCenter by mutableStateOf(CallCenter(api, messaging, callPlatform, ::signedOut)); private set
    /** The same call/live barrier for the process lifetime. */
    val liveExclusive: LiveExclusive = LiveExclusive()

    /**
     * Same wiring as signedOut repeats; quietCalls reads callAlerts each time it runs, not once
     * here.
     */
    init {
        calls.live = liveExclusive
        calls.quietCalls = { !callAlerts }
    }

    private val _pendingOpen = MutableStateFlow<NoticeTarget?>(null)
    val pendingOpen: StateFlow<NoticeTarget?> = _pendingOpen

    private val _session = MutableStateFlow<SessionState>(SessionState.Loading)
    val session: StateFlow<SessionState> = _session

    /**
     * Must follow the _session initializer, because restore writes _session.
     */
    init {
        restore()
    }

    /** The signed-in account's latest `notifyCall` preference; errors keep the current value. */
    @Volatile private var callAlerts = true

    /**
     * busyElsewhere reads the calls property each time, so after signedOut replaces it the check
     * sees the new CallCenter.
     */
    private fun newMessaging(): MessagingCenter =
        MessagingCenter(api, ::signedOut).apply {
            onReadElsewhere = { id, time -> push.readElsewhere(id, time) }
            onAccountChanged = ::refreshAccount
            kit = chatKit
            // Busy while a call or a live session holds the device.
            busyElsewhere = { calls.busy || liveExclusive.active != null }
        }

    /** Best-effort reconcile of queued pushes while signed in. */
    fun reconcileNotices() {
        // No token means signed out, so there is nothing to reconcile.
        if (token == null) return
        viewModelScope.launch { runCatching { push.reconcile(api) } }
    }

    /** The user tapped a content push. */
    fun openFromNotice(target: NoticeTarget) { _pendingOpen.value = target }
    fun noticeOpened() { _pendingOpen.value = null }

    /** Best-effort push registration for the signed-in account. */
    private fun registerPush() {
        viewModelScope.launch { runCatching { push.register(api) } }
    }

    /**
     * Without a token goes straight to SignedOut; otherwise shows Loading and asks the server for
     * the account.
     */
    fun restore() {
        val expected = token ?: run { _session.value = SessionState.SignedOut; return }
        val generation = accountVersion.incrementAndGet()
        _session.value = SessionState.Loading
        viewModelScope.launch {
            try {
                val account = api.me()
                // Example: restore captures generation 3, then signedIn bumps it to 4, so this
                // reply is dropped.
                if (token != expected || accountVersion.get() != generation) return@launch
                _session.value = SessionState.SignedIn(account)
                registerPush()
                refreshCallAlerts()
            } catch (error: ApiException) {
                if (token != expected || accountVersion.get() != generation) return@launch
                // Only 401 revokes the session; any other ApiException leaves the token stored and
                // shows Offline.
                if (error.status == 401) signedOut() else _session.value = SessionState.Offline
            }
        }
    }

    fun signedIn(response: AuthResponse) {
        // Bumped first so an in-flight restore or refreshAccount reply cannot overwrite this
        // account.
        accountVersion.incrementAndGet()
        val nextToken = checkNotNull(response.token) { "native sign-in always returns a token" }
        store.save(nextToken)
        token = nextToken
        _session.value = SessionState.SignedIn(response.account)
        registerPush()
        refreshCallAlerts()
    }

    /**
     * Ignored unless signed in to the same account id; the bump makes older refreshAccount replies
     * stale.
     */
    fun accountChanged(account: Account) {
        val current = (_session.value as? SessionState.SignedIn)?.account ?: return
        // Metadata for another account is discarded.
        if (current.id != account.id) return
        accountVersion.incrementAndGet()
        _session.value = SessionState.SignedIn(account)
    }

    private fun refreshCallAlerts() {
        val owner = token
        viewModelScope.launch {
            // Errors keep the current value; signedOut() resets it to audible, and a reply for an
            // account signed out meanwhile is dropped.
            runCatching { api.settings().notifyCall.let { if (token == owner) callAlerts = it } }
        }
    }

    /**
     * Revalidate the current owner after an invalidation hint, applying safe
     * display metadata or revoking on 401 only if that exact owner is still active.
     */
    fun refreshAccount() {
        // Reads the generation without bumping it, so this check does not invalidate other
        // in-flight work.
        val expected = token ?: return
        val owner = (_session.value as? SessionState.SignedIn)?.account?.id ?: return
        val generation = accountVersion.get()
        refreshCallAlerts()
        viewModelScope.launch {
            try {
                val fresh = api.me()
                if (accountVersion.get() != generation || token != expected || fresh.id != owner) return@launch
                val current = (_session.value as? SessionState.SignedIn)?.account
                // Goes through accountChanged only when the data differs, which bumps the
                // generation again.
                if (current?.id == owner && fresh != current) accountChanged(fresh)
            } catch (error: ApiException) {
                if (error.status == 401 &&
                    accountVersion.get() == generation &&
                    token == expected
                ) {
                    val current = (_session.value as? SessionState.SignedIn)?.account
                    // Revokes only if the same account id is still signed in when the 401 arrives.
                    if (current?.id == owner) signedOut()
                }
            }
        }
    }

    /**
     * Bumps the generation first so every pending reply is discarded, then drops account data and
     * the token before rebuilding services.
     */
    fun signedOut() {
        accountVersion.incrementAndGet()
        push.forgetAccount()
        chatKit.scratch.wipe()
        _pendingOpen.value = null
        store.clear(); token = null
        postStore = PostStore()
        photos = PhotoLoader(api::photo)
        // Must follow the new PostStore so playback shares it rather than the discarded one.
        videos = VideoPlayback(api, postStore)
        notifications.close()
        notifications = NotificationCenter(api, ::signedOut)
        // Old calls and messaging are closed before replacement; the new CallCenter is built on
        // the new MessagingCenter.
        calls.close(); messaging.close(); messaging = newMessaging()
        calls = CallCenter(api, messaging, callPlatform, ::signedOut)
        // Rewires the new CallCenter as init does and resets call alerts to audible.
        calls.live = liveExclusive; calls.quietCalls = { !callAlerts }; callAlerts = true
        liveExclusive.leave()
        // Set last, so observers see SignedOut only after the new objects are in place.
        _session.value = SessionState.SignedOut
    }

    override fun onCleared() { calls.close(); messaging.close() }

    fun logout() {
        viewModelScope.launch {
            // Unregister while the token is still valid.
            runCatching { push.unregister(api) }
            runCatching { api.logout() }
            // Runs even if unregister or logout failed, since both failures are swallowed.
            signedOut()
        }
    }
}
