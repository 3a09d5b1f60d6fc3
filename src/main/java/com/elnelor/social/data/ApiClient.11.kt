package com.elnelor.social.data

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Typed client for the v1 API. It carries the shared OkHttp/JSON stack and maps each
 * operation onto a JSON round trip or an upload.
 */
class ApiClient(
    private val baseUrl: String,       // ends in a slash
    private val userAgent: String,
    private val token: () -> String?,
) {
    /**
     * Unknown response fields are ignored; null and default fields are left out of request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false }
    private val uploads = OkHttpClient()

    // ---- Plumbing ----

    private fun authorized(path: String): Request.Builder {
        // Paths are joined by plain concatenation, so baseUrl must end in a slash and paths must
        // not start with one.
        val builder = Request.Builder().url(baseUrl + "api/v1/" + path).header("User-Agent", userAgent)
        // With a null token the request goes out without an Authorization header.
        token()?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    // ---- Search users ----

    suspend fun searchUsers(query: String, cursor: String?): UserPage {
        // The cursor parameter is added only when a cursor is given, so the first page sends just
        // q.
        val q = cursor?.let { "&cursor=${encode(it)}" }.orEmpty()
        return json.decodeFromString<UserPage>(execute("GET", "users?q=${encode(query)}$q", null))
    }

    // ---- Account ----

    suspend fun forgotPassword(email: String) =
        sendUnit("POST", "auth/password/forgot", json.encodeToString(ForgotBody.serializer(), ForgotBody(email)))

    suspend fun sendEmailVerification() = sendUnit("POST", "auth/email/verification", "")

    suspend fun deleteAccount(password: String) =
        sendUnit("POST", "me/delete", json.encodeToString(DeleteAccountBody.serializer(), DeleteAccountBody(password)))

    // ---- Blocks ----

    suspend fun block(username: String) = sendUnit("PUT", "users/${encode(username)}/block", "")
    /**
     * Block uses an empty body and unblock uses none, because OkHttp requires a body for PUT and
     * permits none for DELETE.
     */
    suspend fun unblock(username: String) = sendUnit("DELETE", "users/${encode(username)}/block", null)
    suspend fun blocks(): List<BlockedUser> =
        json.decodeFromString<List<BlockedUser>>(execute("GET", "me/blocks", null))


    // ---- Reports ----

    suspend fun reportPost(postId: String, reason: ReportReason, details: String) =
        sendUnit("POST", "reports", json.encodeToString(ReportBody.serializer(), ReportBody(postId = postId, reason = reason, details = details)))

    suspend fun reportComment(commentId: String, reason: ReportReason, details: String) =
        sendUnit("POST", "reports", json.encodeToString(ReportBody.serializer(), ReportBody(commentId = commentId, reason = reason, details = details)))

    suspend fun reportUser(username: String, reason: ReportReason, details: String) =
        sendUnit("POST", "reports", json.encodeToString(ReportBody.serializer(), ReportBody(reportedUsername = username, reason = reason, details = details)))

    // ---- Uploads ----

    private suspend fun upload(path: String, bytes: ByteArray, onProgress: (Float) -> Unit): String {
        // Streams the raw bytes and reports the written fraction as it goes.
        val body = object : RequestBody() {
            // A null type sends the bytes with no Content-Type header.
            override fun contentType(): MediaType? = null

            // A fixed length lets OkHttp send Content-Length instead of chunked encoding.
            override fun contentLength(): Long = bytes.size.toLong()

            override fun writeTo(sink: BufferedSink) {
                var written = 0
                while (written < bytes.size) {
                    val count = minOf(8192, bytes.size - written)
                    sink.write(bytes, written, count)
                    written += count
                    // Progress is the share written so far. For 20000 bytes the chunks are 8192,
                    // 8192 and 3616, reporting about 0.41, 0.82 and 1.0. An empty array writes
                    // nothing and reports nothing.
                    onProgress(written.toFloat() / bytes.size)
                }
            }
        }
        return upload(path, body, uploads)
    }

    private suspend fun upload(path: String, body: RequestBody, client: OkHttpClient): String =
        suspendCancellableCoroutine { continuation ->
            val call: Call = client.newCall(authorized(path).put(body).build())
            // Cancelling the coroutine cancels the HTTP call, so the callback then reports failure
            // to a continuation that is already cancelled.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The response is closed on both paths; the body is read fully before use
                    // closes it.
                    response.use {
                        if (it.isSuccessful) {
                            // A success with no body resumes with an empty string instead of null.
                            continuation.resume(it.body?.string().orEmpty())
                        } else {
                            // Any non-2xx status becomes an IOException that carries only the
                            // code, and the error body is dropped.
                            continuation.resumeWithException(IOException("HTTP ${it.code}"))
                        }
                    }
                }
            })
        }

    // ---- Mail blocked senders + mail reading ----

    suspend fun mailBlocked(): List<String> =
        json.decodeFromString<List<String>>(execute("GET", "mail/blocked-senders", null))

    suspend fun mailBlock(address: String, blocked: Boolean) = sendUnit("POST", "mail/blocked-senders",
        json.encodeToString(MailSenderAction.serializer(), MailSenderAction(address, blocked)))

    suspend fun mailStatus(): MailStatus = json.decodeFromString(execute("GET", "mail/status", null))

    suspend fun mailList(folder: String, page: Int): MailPage =
        json.decodeFromString(execute("GET", "mail/messages?folder=${encode(folder)}&page=$page", null))

    /**
     * The folder's UID validity and the last seen UID are sent together, so a sync point is only
     * valid within that validity.
     */
    suspend fun mailChanges(folder: String, validity: Long, since: Long): MailChanges =
        json.decodeFromString(execute("GET", "mail/changes?folder=${encode(folder)}&uid_validity=$validity&since_uid=$since", null))

}
