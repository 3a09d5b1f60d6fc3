package com.elnelor.social.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// This file is one part of a larger ApiClient class. It holds the suspend calls for
// call handling, live events, the following feed, follows and account settings.
// Members used here but declared in other parts:
//   suspend fun setPrivacy(isPrivate: Boolean, acceptPending: Boolean = false): AccountSettings
//   private fun authorized(path: String): Request.Builder
//   private fun encode(value: String): String
//   private fun cursorQuery(cursor: String?): String
//   private suspend fun execute(method: String, path: String, body: String?): String
class ApiClient(
    private val baseUrl: BaseUrlProvider,
    private val authHeader: AuthHeaderProvider,
    private val apiKeyHeader: ApiKeyHeaderProvider,
    private val httpClient: OkHttpClient = OkHttpClient()
) {
    /**
     * Unknown response keys are ignored so new server fields don't break decoding; explicitNulls
     * off omits null properties when encoding request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * Copies the shared client but disables the read timeout, since a live socket can stay idle
     * indefinitely; the 25-second ping keeps the connection from going stale and detects a dead
     * peer instead.
     */
    private val live = httpClient.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    suspend fun endCall(id: String, reason: String): CallInfo {
        val response = execute("POST", "calls/${encode(id)}/end", json.encodeToString(EndCallBody(reason)))
        return json.decodeFromString(response)
    }

    suspend fun callIce(id: String): IceConfig {
        val response = execute("GET", "calls/${encode(id)}/ice", null)
        return json.decodeFromString(response)
    }

    /**
     * Only signals after the given sequence value are requested, so repeated polling with the last
     * seen value fetches just new ones.
     */
    suspend fun callSignals(id: String, after: Long): CallSignals {
        val response = execute("GET", "calls/${encode(id)}/signals?after=$after", null)
        return json.decodeFromString(response)
    }

    suspend fun sendCallSignal(id: String, kind: String, payload: String): SignalSent {
        val response = execute(
            method = "POST",
            path = "calls/${encode(id)}/signals",
            body = json.encodeToString(SendSignalBody(kind, payload))
        )
        return json.decodeFromString(response)
    }

    // Opens the long-lived authorized socket on the "live" path.
    fun openLive(onEvent: (LiveEvent) -> Unit, onClosed: (WebSocket) -> Unit): WebSocket =
        live.newWebSocket(authorized("live").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that fail to decode into a LiveEvent are dropped silently, so one
                // malformed or unknown event never ends the socket or reaches onEvent.
                runCatching { json.decodeFromString<LiveEvent>(text) }.onSuccess(onEvent)
            }

            // Failure and normal close both report through onClosed, so the caller has one place
            // to react to the socket ending.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onClosed(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                onClosed(webSocket)
            }
        })

    // -- Feeds ----------------------------------------------------------------------

    suspend fun followingFeed(cursor: String?): PostPage {
        val response = execute("GET", "feed/following${cursorQuery(cursor)}", null)
        return json.decodeFromString(response)
    }

    // -- Social ---------------------------------------------------------------------

    suspend fun follow(username: String): FollowOutcome {
        // An empty body rather than null is passed, since PUT carries a body even when there is
        // nothing to send.
        val response = execute("PUT", "users/${encode(username)}/follow", "")
        return json.decodeFromString(response)
    }

    suspend fun settings(): AccountSettings {
        val response = execute("GET", "me/settings", null)
        return json.decodeFromString(response)
    }

    // A JSON object, so only the fields being changed are sent.
    suspend fun updateSettings(change: Map<String, JsonElement>): AccountSettings {
        // Keys absent from the map stay unchanged on the server; an empty map sends "{}".
        val response = execute("PATCH", "me/settings", json.encodeToString(JsonObject(change)))
        return json.decodeFromString(response)
    }
}
