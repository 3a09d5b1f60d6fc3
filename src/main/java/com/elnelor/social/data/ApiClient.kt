package com.elnelor.social.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

class ApiClient(
    private val baseUrl: String,
    private val userAgent: String,
    private val token: () -> String?,
    /**
     * Optional tweak applied to the shared OkHttp builder before [http] is
     * built.
     */
    configure: OkHttpClient.Builder.() -> Unit = {},
) {
    // Unknown response fields are ignored, and default-valued fields are still sent in request
    // bodies.
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Base client; live, videoUploads and uploads derive from it via newBuilder, so they share its
    // pool and inherit anything set by configure.
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .apply(configure)
        .build()

    /** No call or read timeout; pings keep the open connection alive. */
    private val live = http.newBuilder()
        .callTimeout(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    // Video uploads get up to 20 minutes plus 10 seconds per call (1210 s), with a 60 s stall
    // limit on writes and 120 s on reads.
    private val videoUploads = http.newBuilder()
        .callTimeout(20 * 60 + 10, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(2 * 60, TimeUnit.SECONDS)
        .build()

    // Other uploads get 3 minutes plus 10 seconds (190 s) per call; the read timeout matches the
    // call timeout, so a slow response is bounded only by the call limit.
    private val uploads = http.newBuilder()
        .callTimeout(3 * 60 + 10, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(3 * 60 + 10, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json".toMediaType()

    // ---- Auth ------------------------------------------------------------

    suspend fun register(
        email: String,
        username: String,
        displayName: String,
        password: String,
        phone: String,
    ): AuthResponse {
        val body = json.encodeToString(RegisterBody(email, username, displayName, password, phone))
        return json.decodeFromString(execute("POST", "auth/register", body))
    }

    suspend fun login(identifier: String, password: String): AuthResponse {
        val body = json.encodeToString(LoginBody(identifier, password))
        return json.decodeFromString(execute("POST", "auth/login", body))
    }

    suspend fun logout() {
        // Sends an empty body rather than null, since OkHttp rejects a POST without a body.
        sendUnit("POST", "auth/logout", "")
    }

    suspend fun me(): Account =
        json.decodeFromString(execute("GET", "me", null))

    suspend fun updateProfile(
        username: String,
        displayName: String,
        bio: String,
        planetColor: String? = null,
    ): Account {
        val body = json.encodeToString(ProfileBody(username, displayName, bio, planetColor))
        return json.decodeFromString(execute("PATCH", "me/profile", body))
    }

    // ---- Profiles and feed ------------------------------------------------

    suspend fun profile(username: String): Profile =
        json.decodeFromString(execute("GET", "users/${encode(username)}", null))

    // A null cursor requests the first page; cursorQuery supplies the query suffix.
    suspend fun feed(cursor: String?): PostPage =
        json.decodeFromString(execute("GET", "feed${cursorQuery(cursor)}", null))

    suspend fun userPosts(username: String, cursor: String?): PostPage =
        json.decodeFromString(execute("GET", "users/${encode(username)}/posts${cursorQuery(cursor)}", null))

}
