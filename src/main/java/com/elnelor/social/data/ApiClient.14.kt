package com.elnelor.social.data

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(
    private val baseUrl: String,
    private val userAgent: String,
    private val token: () -> String?
) {
    /**
     * Unknown response fields are ignored so the server can add fields without breaking decoding;
     * null properties are omitted when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val http = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * URLEncoder applies form encoding, so a space becomes "+" in both path segments and query
     * values.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    /**
     * Yields an empty string for a null cursor, so the first page is requested with no query.
     */
    private fun cursorQuery(cursor: String?): String =
        cursor?.let { "?cursor=${encode(it)}" }.orEmpty()

    /**
     * Inline and reified so the serializer for T, including generic lists, is resolved at each
     * call site.
     */
    private suspend inline fun <reified T> send(
        method: String,
        path: String,
        body: String? = null
    ): T {
        val payload = execute(method, path, body)
        return json.decodeFromString(json.serializersModule.serializer<T>(), payload)
    }

    private suspend fun sendUnit(method: String, path: String, body: String?) {
        execute(method, path, body)
    }

    private suspend fun execute(
        method: String,
        path: String,
        body: String?
    ): String = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url(baseUrl + "api/v1/" + path)
            .header("User-Agent", userAgent)
        val requestBody = body?.toRequestBody(jsonType)
        requestBuilder.method(method, requestBody)
        // The token is read on every request, so a token that changes or is cleared takes effect
        // without rebuilding the client; a null token sends no Authorization header.
        token()?.let { requestBuilder.header("Authorization", "Bearer $it") }
        try {
            http.newCall(requestBuilder.build()).execute().use { response ->
                val payload = response.body.string()
                if (!response.isSuccessful) {
                    // A non-JSON or differently shaped error body must not mask the HTTP failure,
                    // so any decode error falls back to the code "generic".
                    val code = runCatching {
                        json.decodeFromString(json.serializersModule.serializer<ErrorBody>(), payload)
                            .error
                            .code
                    }.getOrDefault("generic")
                    throw ApiException(code, response.code)
                }
                payload
            }
        } catch (error: IOException) {
            // A failure to reach the server is translated into an `ApiException`
            // so callers only ever have to handle this exception type.
            throw ApiException("network", 0)
        }
    }

    suspend fun reportStory(id: String, reason: ReportReason, details: String) =
        sendUnit(
            "POST",
            "reports",
            buildJsonObject {
                put("story_id", id)
                // The enum name is lowercased, so a constant named SPAM is sent as "spam".
                put("reason", reason.name.lowercase())
                put("details", details)
            }.toString()
        )

    suspend fun mentionCandidates(q: String): List<MentionCandidate> =
        send("GET", "mentions?q=${encode(q)}")

    suspend fun sharePost(id: String, request: String, targets: List<String>, message: String?): List<ShareResult> =
        send("POST", "posts/${encode(id)}/share", json.encodeToString(ShareInput.serializer(), ShareInput(request, targets, message)))

    /**
     * An empty JSON object is sent because OkHttp rejects a POST without a body.
     */
    suspend fun hideDiscovery(id: String) =
        sendUnit("POST", "discover/posts/${encode(id)}/hide", "{}")

    suspend fun orbitCard(username: String): OrbitCard =
        send("GET", "orbit/users/${encode(username)}")

    suspend fun referenceCard(conversationId: String, seq: Long): ContentCard =
        send("GET", "conversations/${encode(conversationId)}/messages/$seq/reference")
}
