/*
 * Exposes the server's versioned REST API, raw media uploads and a live WebSocket as suspend
 * functions that return decoded models. Most methods encode their path pieces with encode,
 * serialize a body with the shared json instance and hand both to execute. execute runs the
 * blocking OkHttp call on the IO dispatcher, adds the bearer token that tokenProvider yields at
 * that moment, and turns non-2xx replies and I/O failures into ApiException. Uploads go through
 * upload, which enqueues a PUT on a longer-timeout client derived from http and resumes the
 * coroutine from the OkHttp callback.
 */
package com.elnelor.social.data

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSource
import okio.buffer
import okio.source

/**
 * Holds no session state of its own: the token is read from tokenProvider each time a request is
 * built, so a sign-in or sign-out takes effect on the next call without rebuilding the client.
 * baseUrl is joined to "api/v1/" with no separator, so it has to end with a slash for the paths to
 * come out right.
 */
class ApiClient(
    private val baseUrl: String,
    private val userAgent: String,
    private val tokenProvider: () -> String?,
    /**
     * Optional tweak applied to the shared OkHttp builder before [http] is
     * built.
     */
    configureHttp: OkHttpClient.Builder.() -> Unit = {},
) {
    // Unknown response fields are ignored, default-valued fields are still sent in request
    // bodies, and null properties are left out of them.
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    // Base client; live, videoUploads and uploads derive from it via newBuilder, so they share its
    // pool and inherit anything set by configureHttp.
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .apply(configureHttp)
        .build()

    /** No call or read timeout; pings keep the open connection alive. */
    private val live = http.newBuilder()
        .callTimeout(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    // Client for video bodies: 1,210 seconds (20 minutes plus 10) for the whole call, 60 seconds
    // per stalled write and 2 minutes for a stalled read. The 100 MiB cap is checked before any
    // call on this client starts, and the 10-second connect timeout is inherited from http.
    private val videoUploads = http.newBuilder()
        .callTimeout(20 * 60 + 10, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(2 * 60, TimeUnit.SECONDS)
        .build()

    // Client for byte uploads (photos, voice, avatar) and for mailWrite and mailAttachment: 190
    // seconds (3 minutes plus 10) for the whole call and for a stalled read, 60 seconds per
    // stalled write.
    private val uploads = http.newBuilder()
        .callTimeout(3 * 60 + 10, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(3 * 60 + 10, TimeUnit.SECONDS)
        .build()

    // Content type for every JSON body that execute sends, and for the message part that mailWrite
    // builds.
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
        // A rejected login comes back as a non-2xx reply, so it surfaces as ApiException carrying
        // the server's error code instead of as an AuthResponse.
        return json.decodeFromString(execute("POST", "auth/login", body))
    }

    suspend fun logout() {
        // An empty string is passed instead of null because OkHttp will not build a POST without a
        // body; "" becomes a zero-length body typed as JSON.
        sendUnit("POST", "auth/logout", "")
    }

    // If tokenProvider returns null, the request carries no Authorization header, and whatever
    // error the server sends back surfaces as ApiException.
    suspend fun me(): Account =
        json.decodeFromString(execute("GET", "me", null))

    suspend fun updateProfile(
        username: String,
        displayName: String,
        bio: String,
        planetColor: String? = null,
    ): Account {
        // planetColor defaults to null, and since explicitNulls is off, a null color is left out
        // of the body rather than sent as a JSON null.
        val body = json.encodeToString(ProfileBody(username, displayName, bio, planetColor))
        return json.decodeFromString(execute("PATCH", "me/profile", body))
    }

    // ---- Profiles and feed ------------------------------------------------

    suspend fun profile(username: String): Profile =
        json.decodeFromString(execute("GET", "users/${encode(username)}", null))

    // Pass null for the first page and a cursor string for later pages; a null cursor adds no
    // query at all.
    suspend fun feed(cursor: String?): PostPage =
        json.decodeFromString(execute("GET", "feed${cursorQuery(cursor)}", null))

    // The username is encoded on its own, so a slash in it is escaped and stays inside one path
    // segment.
    suspend fun userPosts(username: String, cursor: String?): PostPage =
        json.decodeFromString(execute("GET", "users/${encode(username)}/posts${cursorQuery(cursor)}", null))

    // ---- Plumbing ------------------------------------------------------------

    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    // Starts the query with "?", so it only fits paths that have no query yet; searchUsers and
    // orbit add "&cursor=" themselves for that reason. Example: null gives "", and "a b" gives
    // "?cursor=a+b", because URLEncoder uses form encoding.
    private fun cursorQuery(cursor: String?): String =
        cursor?.let { "?cursor=${encode(it)}" }.orEmpty()

    // Inline and reified, so serializer<T>() resolves the full type at each call site and list
    // results such as List<MentionCandidate> decode without naming a serializer. Errors from
    // execute pass through unchanged.
    private suspend inline fun <reified T> send(
        method: String,
        path: String,
        body: String? = null
    ): T {
        val payload = execute(method, path, body)
        return json.decodeFromString(json.serializersModule.serializer<T>(), payload)
    }

    // Runs the request only for its status: execute reads the reply text and this method discards
    // it, so any 2xx counts as success whatever its body.
    private suspend fun sendUnit(method: String, path: String, body: String?) {
        execute(method, path, body)
    }

    // Returns the raw text of a 2xx reply. It switches to Dispatchers.IO because OkHttp's
    // execute() blocks the thread until the whole reply has been read.
    private suspend fun execute(
        method: String,
        path: String,
        body: String?
    ): String = withContext(Dispatchers.IO) {
        // The URL is baseUrl + "api/v1/" + path. The caller has already encoded path, which may
        // carry its own query string.
        val requestBuilder = Request.Builder()
            .url(baseUrl + "api/v1/" + path)
            .header("User-Agent", userAgent)
        // A null body stays null, which OkHttp requires for GET; any non-null body, even "" or
        // "{}", is sent with the JSON content type.
        val requestBody = body?.toRequestBody(jsonType)
        // OkHttp checks the method and body together and throws IllegalArgumentException for a GET
        // with a body or for a POST, PUT or PATCH without one. This is why bodiless writes in this
        // class pass "" or "{}".
        requestBuilder.method(method, requestBody)
        // A null token leaves the header off entirely; the request never carries an empty
        // Authorization header.
        tokenProvider()?.let { requestBuilder.header("Authorization", "Bearer $it") }
        try {
            // use closes the response on every path, including the throw below, so the connection
            // goes back to the pool.
            http.newCall(requestBuilder.build()).execute().use { response ->
                val payload = response.body.string()
                // The body was read before this status check so that an error reply's JSON can
                // still be parsed for its code.
                if (!response.isSuccessful) {
                    // Expects an error body shaped like {"error":{"code":...}}. Any body that
                    // fails to parse, including an empty body or an HTML page, falls back to
                    // "generic". Example: a 404 with {"error":{"code":"not_found"}} throws
                    // ApiException("not_found", 404).
                    val code = runCatching {
                        json.decodeFromString(json.serializersModule.serializer<ErrorBody>(), payload)
                            .error
                            .code
                    }.getOrDefault("generic")
                    throw ApiException(code, response.code)
                }
                // Becomes the result of withContext, so callers decode it after the coroutine
                // leaves the IO dispatcher.
                payload
            }
        } catch (error: IOException) {
            // A failure to reach the server is translated into an `ApiException`
            // so callers only ever have to handle this exception type.
            throw ApiException("network", 0)
        }
    }

    // Builds the body by hand instead of through ReportBody. It sends "story_id", "details" and
    // the reason as its enum constant name in lower case.
    suspend fun reportStory(id: String, reason: ReportReason, details: String) =
        sendUnit(
            "POST",
            "reports",
            buildJsonObject {
                put("story_id", id)
                put("reason", reason.name.lowercase())
                put("details", details)
            }.toString()
        )

    // Goes through send, so the reply must be a JSON array. The query is encoded, so characters
    // such as spaces or "@" are escaped.
    suspend fun mentionCandidates(q: String): List<MentionCandidate> =
        send("GET", "mentions?q=${encode(q)}")

    // request, targets and message travel together in ShareInput; a null message is left out of
    // the body because explicitNulls is off.
    suspend fun sharePost(id: String, request: String, targets: List<String>, message: String?): List<ShareResult> =
        send("POST", "posts/${encode(id)}/share", json.encodeToString(ShareInput.serializer(), ShareInput(request, targets, message)))

    // "{}" gives the POST its required body; the reply is discarded.
    suspend fun hideDiscovery(id: String) =
        sendUnit("POST", "discover/posts/${encode(id)}/hide", "{}")

    suspend fun orbitCard(username: String): OrbitCard =
        send("GET", "orbit/users/${encode(username)}")

    // seq is a Long written straight into the path, so only the conversation id needs encoding.
    suspend fun referenceCard(conversationId: String, seq: Long): ContentCard =
        send("GET", "conversations/${encode(conversationId)}/messages/$seq/reference")

    // Follows the same URL, user-agent and token rules as execute but returns the builder unsent.
    // Callers that choose their own method, body or client use it: uploads, photo, the mail calls
    // and the live socket.
    private fun authorized(path: String): Request.Builder {
        val builder = Request.Builder().url(baseUrl + "api/v1/" + path).header("User-Agent", userAgent)
        tokenProvider()?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    // ---- Search users ----

    suspend fun searchUsers(query: String, cursor: String?): UserPage {
        // The path already contains "?q=", so the cursor is joined with "&" instead of going
        // through cursorQuery.
        val cursorPart = cursor?.let { "&cursor=${encode(it)}" }.orEmpty()
        return json.decodeFromString<UserPage>(execute("GET", "users?q=${encode(query)}$cursorPart", null))
    }

    // ---- Account ----

    suspend fun forgotPassword(email: String) =
        sendUnit("POST", "auth/password/forgot", json.encodeToString(ForgotBody.serializer(), ForgotBody(email)))

    // "" meets OkHttp's need for a POST body; the reply is discarded.
    suspend fun sendEmailVerification() = sendUnit("POST", "auth/email/verification", "")

    // Sent as a POST with the password in a JSON body, not as a DELETE.
    suspend fun deleteAccount(password: String) =
        sendUnit("POST", "me/delete", json.encodeToString(DeleteAccountBody.serializer(), DeleteAccountBody(password)))

    // ---- Blocks ----

    suspend fun block(username: String) = sendUnit("PUT", "users/${encode(username)}/block", "")
    // DELETE may go without a body, so null is passed here, while block uses PUT and therefore
    // passes "".
    suspend fun unblock(username: String) = sendUnit("DELETE", "users/${encode(username)}/block", null)
    // Decodes a top-level JSON array; an object reply would fail to decode.
    suspend fun blocks(): List<BlockedUser> =
        json.decodeFromString<List<BlockedUser>>(execute("GET", "me/blocks", null))


    // ---- Reports ----

    suspend fun reportPost(postId: String, reason: ReportReason, details: String) =
        sendUnit("POST", "reports", json.encodeToString(ReportBody.serializer(), ReportBody(postId = postId, reason = reason, details = details)))

    // Uses the same "reports" endpoint as reportPost. Only the target field set on ReportBody,
    // commentId here, tells the server what is being reported.
    suspend fun reportComment(commentId: String, reason: ReportReason, details: String) =
        sendUnit("POST", "reports", json.encodeToString(ReportBody.serializer(), ReportBody(commentId = commentId, reason = reason, details = details)))

    // Same endpoint again; this time the target is the username field of ReportBody.
    suspend fun reportUser(username: String, reason: ReportReason, details: String) =
        sendUnit("POST", "reports", json.encodeToString(ReportBody.serializer(), ReportBody(username = username, reason = reason, details = details)))

    // ---- Uploads ----

    private suspend fun upload(path: String, bytes: ByteArray, onProgress: (Float) -> Unit): String {
        // Streams the raw bytes and reports the written fraction as it goes.
        val body = object : RequestBody() {
            // No content type, so the PUT carries the raw bytes with no Content-Type header.
            override fun contentType(): MediaType? = null

            // A known length lets OkHttp send a Content-Length header instead of chunked encoding,
            // and it matches the denominator used for progress.
            override fun contentLength(): Long = bytes.size.toLong()

            // This can run more than once if OkHttp replays the request. In that case written
            // starts again at zero and progress restarts from the beginning.
            override fun writeTo(sink: BufferedSink) {
                var written = 0
                while (written < bytes.size) {
                    // Writes at most 8 KiB at a time so that progress updates often. Example:
                    // 20,000 bytes go out as 8,192, 8,192 and 3,616 bytes, reporting 0.4096,
                    // 0.8192 and 1.0.
                    val count = minOf(8192, bytes.size - written)
                    sink.write(bytes, written, count)
                    written += count
                    // This cannot divide by zero: the loop body only runs when bytes is non-empty,
                    // so an empty array reports no progress at all. onProgress runs on OkHttp's
                    // dispatcher thread, not the caller's.
                    onProgress(written.toFloat() / bytes.size)
                }
            }
        }
        // Byte uploads always use the uploads client with its 190-second limits.
        return upload(path, body, uploads)
    }

    // Every upload is a PUT built with authorized. The coroutine stays suspended until the
    // enqueued call reports back through UploadCallback.
    private suspend fun upload(path: String, body: RequestBody, client: OkHttpClient): String =
        suspendCancellableCoroutine { continuation ->
            val call: Call = client.newCall(authorized(path).put(body).build())
            // The handler is registered before enqueue, so a cancellation that races with the call
            // starting is still handed the call.
            continuation.invokeOnCancellation(UploadCancelHandler(call))
            // Failures and non-2xx replies reach the caller as ApiException, like every other call.
            call.enqueue(UploadCallback(continuation, this))
        }

    // ---- Mail blocked senders + mail reading ----

    suspend fun mailBlocked(): List<String> =
        json.decodeFromString<List<String>>(execute("GET", "mail/blocked-senders", null))

    // The same POST both blocks and unblocks a sender; only the blocked flag in MailSenderAction
    // changes.
    suspend fun mailBlock(address: String, blocked: Boolean) = sendUnit("POST", "mail/blocked-senders",
        json.encodeToString(MailSenderAction.serializer(), MailSenderAction(address, blocked)))

    suspend fun mailStatus(): MailStatus = json.decodeFromString(execute("GET", "mail/status", null))

    // folder is encoded; page goes in as a plain number.
    suspend fun mailList(folder: String, page: Int): MailPage =
        json.decodeFromString(execute("GET", "mail/messages?folder=${encode(folder)}&page=$page", null))

    // validity is sent as uid_validity and since as since_uid. mailMessage, mailAction and
    // mailAttachment pass the same validity value, so a caller keeps it together with the uids it
    // has seen.
    suspend fun mailChanges(folder: String, validity: Long, since: Long): MailChanges =
        json.decodeFromString(execute("GET", "mail/changes?folder=${encode(folder)}&uid_validity=$validity&since_uid=$since", null))

    // ---- Posts and media ----

    suspend fun createPost(
        text: String,
        visibility: Visibility,
        media: List<PostMediaInput>,
        clientRequestId: String,
    ): Post {
        val body = json.encodeToString(CreatePostBody(text, visibility, media, clientRequestId))
        return json.decodeFromString(execute("POST", "posts", body))
    }

    /** Аплоад фото с прогрессом отправки. */
    suspend fun uploadMedia(
        clientRequestId: String,
        bytes: ByteArray,
        onProgress: (Float) -> Unit = {},
    ): Media = json.decodeFromString(
        upload("media/uploads/${encode(clientRequestId)}", bytes, onProgress),
    )

    /** Аплоад видео с прогрессом отправки. Не больше 100 МБ. */
    suspend fun uploadVideo(
        clientRequestId: String,
        source: VideoSource,
        onProgress: (Float) -> Unit,
    ): Media = uploadVideoKind(clientRequestId, source, onProgress, story = false)

    // Shared by uploadVideo and uploadStoryVideo; the story flag changes only the path prefix.
    private suspend fun uploadVideoKind(
        clientRequestId: String,
        source: VideoSource,
        onProgress: (Float) -> Unit,
        story: Boolean,
    ): Media {
        // 100L * 1024 * 1024 is 104,857,600 bytes, the same limit as in uploadMessageVideo. A
        // larger source is rejected before any connection is made, with status 0 instead of a
        // server 413.
        if (source.length > 100L * 1024 * 1024) throw ApiException("body_too_large", 0)
        val body = object : RequestBody() {
            override fun contentType() = "video/mp4".toMediaType()
            // The declared length is also the progress denominator, so it has to match the number
            // of bytes that open() yields.
            override fun contentLength() = source.length
            override fun writeTo(sink: BufferedSink) {
                // open() is called inside writeTo, so a replayed write opens a fresh stream and
                // reads again from the start.
                val stream = source.open()
                // Считает отправленные байты и сообщает прогресс.
                val counting = object : ForwardingSource(stream.source().buffer()) {
                    var sent = 0L
                    override fun read(sink: Buffer, byteCount: Long): Long {
                        // super.read returns -1 at the end of the stream, so only positive counts
                        // move progress forward. Example: with a length of 1,000,000, reads that
                        // add up to 250,000 report 0.25.
                        val n = super.read(sink, byteCount)
                        if (n > 0) {
                            sent += n
                            onProgress(sent.toFloat() / source.length)
                        }
                        return n
                    }
                }
                // writeAll drains counting until it is exhausted. use then closes the buffer, and
                // with it the whole chain down to the stream returned by open().
                counting.buffer().use { sink.writeAll(it) }
            }
        }
        // Example: story true with the id "r1" PUTs to media/videos/story/r1; story false PUTs to
        // media/videos/r1.
        val prefix = if (story) "media/videos/story" else "media/videos"
        // Runs on videoUploads, whose 1,210-second call limit has to cover sending the whole body
        // plus the reply.
        val response = upload("$prefix/${encode(clientRequestId)}", body, videoUploads)
        return json.decodeFromString(response)
    }

    /**
     * The interceptor reads tokenProvider() on every request, so a token changed after the client is built
     * is still applied. With no token the request goes out without Authorization.
     */
    fun playbackClient(): OkHttpClient =
        http.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // header() replaces any Authorization already on the request. A null token adds
                // nothing and leaves the request as it came.
                tokenProvider()?.let { request.header("Authorization", "Bearer $it") }
                // The interceptor is added with addInterceptor, so it runs once per call before
                // OkHttp's own retry and redirect handling.
                chain.proceed(request.build())
            }
            .build()

    // Builds an absolute address with no token in it. Authorization has to come from the client
    // that loads it, for example one returned by playbackClient.
    fun videoUrl(id: String): String = "${baseUrl}api/v1/media/${encode(id)}/video"

    suspend fun cancelUpload(clientRequestId: String) {
        // This is the same path that uploadMedia PUTs to and uploadStatus GETs, so the three calls
        // address one upload through its clientRequestId.
        sendUnit("DELETE", "media/uploads/${encode(clientRequestId)}", null)
    }

    // The crop values go into the query as Float.toString text; x 0.1, y 0.2 and width 0.5 give
    // crop_x=0.1&crop_y=0.2&crop_size=0.5. width is sent under the name crop_size.
    suspend fun setAvatar(
        bytes: ByteArray,
        x: Float,
        y: Float,
        width: Float,
        onProgress: (Float) -> Unit,
    ): Account = json.decodeFromString(
        upload(
            "me/avatar?crop_x=$x&crop_y=$y&crop_size=$width",
            bytes,
            onProgress,
        )
    )

    suspend fun removeAvatar(): Account =
        json.decodeFromString(execute("DELETE", "me/avatar", null))

    // Fetches raw bytes with the base http client, so the whole download is held to its 30-second
    // call timeout. size goes into the path unencoded.
    suspend fun photo(id: String, size: String): ByteArray = withContext(Dispatchers.IO) {
        try {
            http.newCall(
                authorized("media/${encode(id)}/$size").build()
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    // Every non-2xx status maps to "not_found"; the real status is kept as the
                    // second argument.
                    throw ApiException("not_found", response.code)
                }
                response.body.bytes()
            }
        } catch (e: IOException) {
            // Connection and read failures become "network" with status 0, as they do in execute.
            throw ApiException("network", 0)
        }
    }

    suspend fun deletePost(id: String) {
        // DELETE needs no body, so null is passed.
        sendUnit("DELETE", "posts/${encode(id)}", null)
    }

    suspend fun post(id: String): Post = json.decodeFromString(execute("GET", "posts/${encode(id)}", null))

    // ---- Likes, comments and notifications ----

    suspend fun like(id: String): Post =
        json.decodeFromString(Post.serializer(), execute("PUT", "posts/${encode(id)}/like", ""))

    // Returns the updated Post, just as like does, so a caller can refresh its view from either
    // call.
    suspend fun unlike(id: String): Post =
        json.decodeFromString(Post.serializer(), execute("DELETE", "posts/${encode(id)}/like", null))

    suspend fun comments(postId: String, cursor: String?): CommentPage =
        json.decodeFromString(
            CommentPage.serializer(),
            execute("GET", "posts/${encode(postId)}/comments${cursorQuery(cursor)}", null),
        )

    // clientRequestId travels in the body next to the content, not in the path.
    suspend fun createComment(postId: String, content: String, clientRequestId: String): Comment =
        json.decodeFromString(
            Comment.serializer(),
            execute(
                "POST",
                "posts/${encode(postId)}/comments",
                json.encodeToString(CreateCommentBody.serializer(), CreateCommentBody(content, clientRequestId)),
            ),
        )

    suspend fun deleteComment(id: String) =
        sendUnit("DELETE", "comments/${encode(id)}", null)

    suspend fun comment(id: String): Comment =
        json.decodeFromString(Comment.serializer(), execute("GET", "comments/${encode(id)}", null))

    suspend fun notifications(cursor: String?): NotificationPage =
        json.decodeFromString(
            NotificationPage.serializer(),
            execute("GET", "notifications${cursorQuery(cursor)}", null),
        )

    suspend fun unreadNotifications(): UnreadCount =
        json.decodeFromString(UnreadCount.serializer(), execute("GET", "notifications/unread-count", null))

    // "{}" gives the POST its body; the reply is the unread count after the change.
    suspend fun readNotification(id: String): UnreadCount =
        json.decodeFromString(
            UnreadCount.serializer(),
            execute("POST", "notifications/${encode(id)}/read", "{}"),
        )

    // A null upTo is left out of ReadAllBody because explicitNulls is off.
    suspend fun readAllNotifications(upTo: String?): UnreadCount =
        json.decodeFromString(
            UnreadCount.serializer(),
            execute("POST", "notifications/read-all", json.encodeToString(ReadAllBody.serializer(), ReadAllBody(upTo))),
        )

    // --- conversations -----------------------------------------------------

    /** Opens the conversation with [username]. */
    suspend fun openConversation(username: String): ConversationSummary =
        json.decodeFromString(ConversationSummary.serializer(), execute("POST", "conversations",
            json.encodeToString(OpenConversationBody.serializer(), OpenConversationBody(username))))

    suspend fun conversations(cursor: String?): ConversationPage =
        json.decodeFromString(ConversationPage.serializer(),
            execute("GET", "conversations${cursorQuery(cursor)}", null))

    suspend fun conversation(id: String): ConversationSummary =
        json.decodeFromString(ConversationSummary.serializer(),
            execute("GET", "conversations/${encode(id)}", null))

    suspend fun unreadConversations(): UnreadConversations =
        json.decodeFromString(UnreadConversations.serializer(),
            execute("GET", "conversations/unread-count", null))

    // --- messages ----------------------------------------------------------

    suspend fun messages(id: String): MessageSlice =
        json.decodeFromString(MessageSlice.serializer(),
            execute("GET", "conversations/${encode(id)}/messages", null))

    /** Older messages, before [seq]. */
    suspend fun messagesBefore(id: String, seq: Long): MessageSlice =
        json.decodeFromString(MessageSlice.serializer(),
            execute("GET", "conversations/${encode(id)}/messages?before_seq=$seq", null))

    /** Messages after [seq]. */
    suspend fun messagesAfter(id: String, seq: Long): MessageSlice =
        json.decodeFromString(MessageSlice.serializer(),
            execute("GET", "conversations/${encode(id)}/messages?after_seq=$seq", null))

    /**
     * Sends a message to conversationId; mediaId is nullable and passed through as given, and
     * replyToSeq is null unless set. clientMessageId is supplied by the caller, not
     * generated here, so the same value goes out each time the call is repeated with it.
     */
    suspend fun sendMessage(
        conversationId: String, clientMessageId: String, body: String,
        mediaId: String? = null, replyToSeq: Long? = null,
    ): ChatMessage = json.decodeFromString(ChatMessage.serializer(),
        execute("POST", "conversations/${encode(conversationId)}/messages",
            json.encodeToString(SendMessageBody.serializer(),
                SendMessageBody(body, clientMessageId, mediaId, replyToSeq))))

    // seq picks the message inside the conversation, and the emoji travels in ReactBody.
    suspend fun react(id: String, seq: Long, emoji: String): ReactionsAnswer =
        json.decodeFromString(ReactionsAnswer.serializer(),
            execute("PUT", "conversations/${encode(id)}/messages/$seq/reaction",
                json.encodeToString(ReactBody.serializer(), ReactBody(emoji))))

    // ---- Reactions, edits, search, preferences and message media ----

    /**
     * Retractar tu reacción. El caller usa el `ReactionsAnswer` de esta
     * respuesta para actualizar la vista con el snapshot del servidor.
     */
    suspend fun unreact(id: String, seq: Long): ReactionsAnswer {
        // DELETE on the same path that react PUTs to.
        val raw = execute(
            "DELETE",
            "conversations/${encode(id)}/messages/$seq/reaction",
            null,
        )
        return json.decodeFromString(ReactionsAnswer.serializer(), raw)
    }

    /**
     * Lista de usuarios que reaccionaron a un mensaje.
     */
    suspend fun reactors(id: String, seq: Long): ReactorList {
        val raw = execute(
            "GET",
            "conversations/${encode(id)}/messages/$seq/reactions",
            null,
        )
        return json.decodeFromString(ReactorList.serializer(), raw)
    }

    /**
     * Edita un mensaje tuyo, enviando la versión esperada `version`.
     * Devuelve el ChatMessage canónico que devuelve este endpoint.
     */
    suspend fun editMessage(
        id: String,
        seq: Long,
        body: String,
        version: Int,
    ): ChatMessage {
        // version is sent with the new text in EditBody. A version the server rejects comes back
        // as a non-2xx reply and surfaces as ApiException.
        val raw = execute(
            "PATCH",
            "conversations/${encode(id)}/messages/$seq",
            json.encodeToString(
                EditBody.serializer(),
                EditBody(body, version),
            ),
        )
        return json.decodeFromString(ChatMessage.serializer(), raw)
    }

    /**
     * Borra un mensaje para todos. La respuesta es el mensaje ya borrado,
     * útil para reconciliar la UI.
     */
    suspend fun deleteForEveryone(id: String, seq: Long): ChatMessage {
        // The scope query picks the delete mode on the same path that deleteForMe uses with
        // scope=me.
        val raw = execute(
            "DELETE",
            "conversations/${encode(id)}/messages/$seq?scope=everyone",
            null,
        )
        return json.decodeFromString(ChatMessage.serializer(), raw)
    }

    /**
     * Borra un mensaje SOLO para ti.
     */
    suspend fun deleteForMe(id: String, seq: Long) {
        sendUnit(
            "DELETE",
            "conversations/${encode(id)}/messages/$seq?scope=me",
            null,
        )
    }

    /**
     * Búsqueda de mensajes en el servidor. `beforeSeq` es el cursor de
     * retroceso; si es `null` no se envía.
     */
    suspend fun searchMessages(
        id: String,
        query: String,
        beforeSeq: Long? = null,
    ): SearchPage {
        // Example: beforeSeq 42 gives "&before_seq=42", and null gives "". The path already has
        // "?q=", so "&" is the right joiner.
        val before = if (beforeSeq == null) "" else "&before_seq=$beforeSeq"
        val raw = execute(
            "GET",
            "conversations/${encode(id)}/search?q=${encode(query)}$before",
            null,
        )
        return json.decodeFromString(SearchPage.serializer(), raw)
    }

    /**
     * Actualiza la preferencia del usuario sobre una conversación: fijarla
     * y/o silenciarla. Devuelve la summary canónica ya con el cambio aplicado.
     */
    suspend fun setPreferences(
        id: String,
        pinned: Boolean? = null,
        mute: String? = null,
    ): ConversationSummary {
        // A pinned or mute value left null is dropped from the body because explicitNulls is off,
        // so only the values given are sent.
        val raw = execute(
            "PUT",
            "conversations/${encode(id)}/preferences",
            json.encodeToString(
                PreferencesBody.serializer(),
                PreferencesBody(pinned = pinned, mute = mute),
            ),
        )
        return json.decodeFromString(ConversationSummary.serializer(), raw)
    }

    /**
     * Sube el vídeo de un mensaje en crudo a `media/videos/chat/{clientRequestId}`
     * con el cliente de subidas de vídeo, informando el progreso.
     *
     * Si el archivo supera el límite de tamaño se lanza [ApiException] sin subir nada.
     */
    @Throws(ApiException::class)
    suspend fun uploadMessageVideo(
        clientRequestId: String,
        file: File,
        onProgress: (Float) -> Unit,
    ): Media {
        // File.length() returns 0 for a missing or unreadable file, so such a file passes the size
        // check and sends an empty body.
        val len = file.length()
        // Límite de 100 MB para un vídeo de mensaje.
        if (len > 104_857_600L) {
            // Status 0 marks a rejection made on the device, before any request was sent.
            throw ApiException("body_too_large", 0)
        }
        val body = object : RequestBody() {
            override fun contentType() = "video/mp4".toMediaType()

            override fun contentLength() = len

            override fun writeTo(sink: BufferedSink) {
                // file.source() opens the file afresh on each writeTo call, and use closes it when
                // the loop ends or throws.
                file.source().use { source ->
                    var written = 0L
                    while (true) {
                        // Reads up to 8 KiB straight into the sink's own buffer, which avoids an
                        // extra copy; -1 marks the end of the file.
                        val read = source.read(sink.buffer, 8_192L)
                        if (read == -1L) break
                        // emit passes the buffered bytes on toward the socket, so the buffer does
                        // not grow to the size of the file and progress follows what has been
                        // handed on.
                        sink.emit()
                        written += read
                        // The len > 0 guard avoids dividing by zero for an empty or missing file.
                        if (len > 0) onProgress(written.toFloat() / len)
                    }
                }
            }
        }
        // Video bodies go through the `videoUploads` client, while
        // photos use the other `upload` overload.
        val raw = upload("media/videos/chat/${encode(clientRequestId)}", body, videoUploads)
        return json.decodeFromString(Media.serializer(), raw)
    }

    /**
     * Construye el frame de tipo (`typing`).
     */
    fun typingFrame(conversation: String, typing: Boolean): String =
        json.encodeToString(
            TypingFrame.serializer(),
            TypingFrame("typing", conversation, typing),
        )

    /**
     * Sube la foto de un mensaje, informando el progreso. La ruta va
     * scoped por el `clientRequestId` del mensaje.
     */
    suspend fun uploadMessagePhoto(
        clientRequestId: String,
        bytes: ByteArray,
        onProgress: (Float) -> Unit,
    ): Media {
        // Same byte upload path as uploadMedia, but under media/message-photos and keyed by the
        // message's clientRequestId.
        val raw = upload("media/message-photos/${encode(clientRequestId)}", bytes, onProgress)
        return json.decodeFromString(Media.serializer(), raw)
    }

    // @Throws lets Java callers see ApiException. The whole file is read into memory, and the 3
    // MiB check below bounds that read.
    @Throws(ApiException::class)
    suspend fun uploadVoice(
        clientRequestId: String,
        file: File,
        onProgress: (Float) -> Unit,
    ): Media {
        // Voice files above 3 MiB are rejected before reading them.
        if (file.length() > 3145728L) {
            // Rejected on the device with status 0, before the file is read.
            throw ApiException("body_too_large", 0)
        }
        val bytes = file.readBytes()
        return json.decodeFromString(
            Media.serializer(),
            upload("media/voice/${encode(clientRequestId)}", bytes, onProgress),
        )
    }

    // Same path that uploadMedia PUTs to and cancelUpload DELETEs, read here with GET.
    suspend fun uploadStatus(clientRequestId: String): Media =
        json.decodeFromString(
            Media.serializer(),
            execute("GET", "media/uploads/${encode(clientRequestId)}", null),
        )

    // Reuses photo with "audio" as the size segment, so it has the same 30-second limit and the
    // same "not_found" and "network" mapping.
    suspend fun audio(id: String): ByteArray = photo(id, "audio")

    // seq is sent in MarkReadBody as the read position, and the reply is the resulting ReadState.
    suspend fun markConversationRead(id: String, seq: Long): ReadState =
        json.decodeFromString(
            ReadState.serializer(),
            execute(
                "POST",
                "conversations/${encode(id)}/read",
                json.encodeToString(MarkReadBody.serializer(), MarkReadBody(seq)),
            ),
        )

    // requestId travels in the body next to the title.
    suspend fun createStream(title: String, requestId: String): StreamAccess =
        json.decodeFromString(
            StreamAccess.serializer(),
            execute(
                "POST",
                "streams",
                json.encodeToString(
                    CreateStreamBody.serializer(),
                    CreateStreamBody(title, requestId),
                ),
            ),
        )

    suspend fun streams(cursor: String?): StreamPage =
        json.decodeFromString(StreamPage.serializer(), execute("GET", "streams${cursorQuery(cursor)}", null))

    suspend fun myStream(): MaybeStream =
        json.decodeFromString(MaybeStream.serializer(), execute("GET", "streams/mine", null))

    suspend fun userStream(username: String): MaybeStream =
        json.decodeFromString(
            MaybeStream.serializer(),
            execute("GET", "users/${encode(username)}/stream", null),
        )

    // The resume, heartbeat, end and watch calls all POST "{}" because OkHttp requires a body for
    // POST.
    suspend fun resumeStream(id: String): StreamAccess =
        json.decodeFromString(
            StreamAccess.serializer(),
            execute("POST", "streams/${encode(id)}/resume", "{}"),
        )

    suspend fun streamHeartbeat(id: String): StreamInfo =
        json.decodeFromString(
            StreamInfo.serializer(),
            execute("POST", "streams/${encode(id)}/heartbeat", "{}"),
        )

    suspend fun endStream(id: String): StreamInfo =
        json.decodeFromString(
            StreamInfo.serializer(),
            execute("POST", "streams/${encode(id)}/end", "{}"),
        )

    suspend fun watchStream(id: String): StreamAccess =
        json.decodeFromString(
            StreamAccess.serializer(),
            execute("POST", "streams/${encode(id)}/watch", "{}"),
        )

    /** İzleyici akış durumunu yoklar. */
    suspend fun streamSync(
        id: String,
        afterSeq: Long?,
        afterGiftSeq: Long? = null,
    ): StreamSync {
        // Example: afterSeq 5 and a null afterGiftSeq give "?after_seq=5". Both set to 5 and 7
        // give "?after_seq=5&after_gift_seq=7". Both null give an empty suffix.
        val query = listOfNotNull(
            afterSeq?.let { "after_seq=$it" },
            afterGiftSeq?.let { "after_gift_seq=$it" },
        )
        val suffix = if (query.isEmpty()) "" else query.joinToString("&", prefix = "?")
        return json.decodeFromString(
            StreamSync.serializer(),
            execute("GET", "streams/${encode(id)}/messages$suffix", null),
        )
    }

    // -- Hediyeler --

    suspend fun giftCatalog(): GiftCatalog =
        json.decodeFromString(GiftCatalog.serializer(), execute("GET", "gifts/catalog", null))

    /**
     * expectedPriceVersion and idempotencyKey go in the body with the gift code and quantity, so
     * one request carries all four values.
     */
    suspend fun sendGift(
        streamId: String,
        giftCode: String,
        quantity: Int,
        expectedPriceVersion: Int,
        idempotencyKey: String,
    ): GiftReceipt =
        json.decodeFromString(
            GiftReceipt.serializer(),
            execute(
                "POST",
                "streams/${encode(streamId)}/gifts",
                json.encodeToString(
                    SendGiftBody.serializer(),
                    SendGiftBody(giftCode, quantity, expectedPriceVersion, idempotencyKey),
                ),
            ),
        )

    suspend fun giftSummary(stream: String): GiftSummary =
        json.decodeFromString(
            GiftSummary.serializer(),
            execute("GET", "streams/${encode(stream)}/gifts/summary", null),
        )

    suspend fun wallet(): Wallet =
        json.decodeFromString(Wallet.serializer(), execute("GET", "wallet", null))

    suspend fun walletTransactions(cursor: String?): WalletEntryPage =
        json.decodeFromString(
            WalletEntryPage.serializer(),
            execute("GET", "wallet/transactions${cursorQuery(cursor)}", null),
        )

    suspend fun receivedGifts(cursor: String?): ReceivedGiftPage =
        json.decodeFromString(
            ReceivedGiftPage.serializer(),
            execute("GET", "wallet/received-gifts${cursorQuery(cursor)}", null),
        )

    // ---- Stream chat, reports, calls and push ----

    suspend fun sendStreamMessage(id: String, body: String, clientMessageId: String) {
        // Uses the reified encodeToString, so the serializer comes from the SendStreamMessageBody
        // type; the reply is discarded.
        sendUnit(
            "POST",
            "streams/" + encode(id) + "/messages",
            json.encodeToString(SendStreamMessageBody(body, clientMessageId)),
        )
    }

    suspend fun removeStreamMessage(id: String, message: String) {
        // Both the stream id and the message id are encoded, each as a separate path segment.
        sendUnit("DELETE", "streams/" + encode(id) + "/messages/" + encode(message), null)
    }

    suspend fun moderateStream(id: String, username: String, action: String) {
        // action is passed through as a plain string, with no check on this side.
        sendUnit(
            "POST",
            "streams/" + encode(id) + "/moderation",
            json.encodeToString(ModerateStreamBody(username, action)),
        )
    }

    // details may be null here, unlike reportPost, and a null is left out of the body.
    suspend fun reportStream(id: String, reason: ReportReason, details: String?) {
        sendUnit(
            "POST",
            "reports",
            json.encodeToString(ReportBody(streamId = id, reason = reason, details = details)),
        )
    }

    /**
     * Shares the "reports" endpoint with reportStream; only the added streamMessageId
     * marks the report as aimed at one message rather than the whole stream.
     */
    suspend fun reportStreamMessage(id: String, message: String, reason: ReportReason, details: String?) {
        // Only streamMessageId tells this report apart from reportStream's; both go to the same
        // endpoint.
        sendUnit(
            "POST",
            "reports",
            json.encodeToString(
                ReportBody(
                    streamId = id,
                    streamMessageId = message,
                    reason = reason,
                    details = details,
                ),
            ),
        )
    }

    suspend fun startCall(conversationId: String, kind: String): CallInfo {
        // kind is passed through as given in StartCallBody.
        val body = json.encodeToString(StartCallBody(conversationId, kind))
        return json.decodeFromString<CallInfo>(execute("POST", "calls", body))
    }

    suspend fun call(id: String): CallInfo {
        val path = "calls/" + encode(id)
        return json.decodeFromString<CallInfo>(execute("GET", path, null))
    }

    // A PUT to push/devices, with the installation id, token and build number all in the body.
    suspend fun registerPushDevice(installation: String, token: String, build: Int): PushRegistration {
        val body = json.encodeToString(RegisterPushBody(installation, token, build))
        return json.decodeFromString<PushRegistration>(execute("PUT", "push/devices", body))
    }

    suspend fun unregisterPushDevice(installation: String) {
        // The installation id is encoded as the last path segment.
        sendUnit("DELETE", "push/devices/" + encode(installation), null)
    }

    suspend fun pushStatus(installation: String): PushServerStatus {
        // Here the installation id goes in the query instead of the path.
        val path = "push/status?installation_id=" + encode(installation)
        return json.decodeFromString<PushServerStatus>(execute("GET", path, null))
    }

    suspend fun pushReceipt(receipt: PushReceipt) {
        // PushReceipt is encoded directly, with no wrapper body.
        sendUnit("POST", "push/receipts", json.encodeToString(receipt))
    }

    suspend fun callRinging(id: String): CallInfo {
        // Each state call POSTs to its own sub-path under the encoded call id.
        val path = "calls/" + encode(id) + "/ringing"
        // The call state endpoints take an empty JSON object as body.
        return json.decodeFromString<CallInfo>(execute("POST", path, "{}"))
    }

    suspend fun acceptCall(id: String): CallInfo {
        val path = "calls/" + encode(id) + "/accept"
        return json.decodeFromString<CallInfo>(execute("POST", path, "{}"))
    }

    suspend fun callConnected(id: String): CallInfo {
        val path = "calls/" + encode(id) + "/connected"
        return json.decodeFromString<CallInfo>(execute("POST", path, "{}"))
    }

    suspend fun endCall(id: String, reason: String? = null): CallInfo {
        // A null reason is dropped, so EndCallBody(null) is sent as "{}".
        val response = execute("POST", "calls/${encode(id)}/end", json.encodeToString(EndCallBody(reason)))
        return json.decodeFromString(response)
    }

    suspend fun callIce(id: String): IceConfig {
        val response = execute("GET", "calls/${encode(id)}/ice", null)
        return json.decodeFromString(response)
    }

    suspend fun callSignals(id: String, after: Long): CallSignals {
        // after goes in as a plain number; the call asks for signals past that value.
        val response = execute("GET", "calls/${encode(id)}/signals?after=$after", null)
        return json.decodeFromString(response)
    }

    suspend fun sendCallSignal(id: String, kind: String, payload: String): SignalSent {
        // kind and payload travel together in SendSignalBody; payload is a string and is sent as a
        // JSON string.
        val response = execute(
            method = "POST",
            path = "calls/${encode(id)}/signals",
            body = json.encodeToString(SendSignalBody(kind, payload))
        )
        return json.decodeFromString(response)
    }

    // Opens the long-lived authorized socket on the "live" path.
    fun openLive(onEvent: (LiveEvent) -> Unit, onClosed: (WebSocket) -> Unit): WebSocket =
        // LiveWebSocketListener decodes each frame into a LiveEvent; close and failure both
        // report through onClosed.
        live.newWebSocket(authorized("live").build(), LiveWebSocketListener(onEvent, this, onClosed))

    // -- Feeds ----------------------------------------------------------------------

    suspend fun followingFeed(cursor: String?): PostPage {
        // Same paging rules as feed, through cursorQuery.
        val response = execute("GET", "feed/following${cursorQuery(cursor)}", null)
        return json.decodeFromString(response)
    }

    // -- Social ---------------------------------------------------------------------

    suspend fun follow(username: String): FollowOutcome {
        // PUT needs a body, so "" is sent. The reply decodes to FollowOutcome instead of being
        // discarded.
        val response = execute("PUT", "users/${encode(username)}/follow", "")
        return json.decodeFromString(response)
    }

    suspend fun settings(): AccountSettings {
        val response = execute("GET", "me/settings", null)
        return json.decodeFromString(response)
    }

    // A JSON object, so only the fields being changed are sent.
    suspend fun updateSettings(change: Map<String, JsonElement>): AccountSettings {
        // Only the keys in change are sent. Example: a map with "k" mapped to JsonPrimitive(true)
        // sends {"k":true}, and an empty map sends {}.
        val response = execute("PATCH", "me/settings", json.encodeToString(JsonObject(change)))
        return json.decodeFromString(response)
    }

    suspend fun setPhone(phone: String, password: String?): Account {
        // A null password is left out of PhoneBody because explicitNulls is off.
        val body = json.encodeToString(PhoneBody.serializer(), PhoneBody(phone, password))
        return json.decodeFromString(Account.serializer(), execute("PUT", "me/phone", body))
    }

    // A null seen is left out, so only a call that marks the privacy prompt seen sends it.
    suspend fun setPrivacy(isPrivate: Boolean, acceptPending: Boolean = false, seen: Boolean? = null): AccountSettings {
        // acceptPending is always encoded, false included, because it is passed to PrivacyBody
        // explicitly.
        val body = json.encodeToString(
            PrivacyBody.serializer(),
            PrivacyBody(isPrivate, acceptPending, seen),
        )
        return json.decodeFromString(AccountSettings.serializer(), execute("PUT", "me/privacy", body))
    }

    suspend fun followRequests(cursor: String?): FollowRequestPage =
        json.decodeFromString(FollowRequestPage.serializer(), execute("GET", "me/follow-requests${cursorQuery(cursor)}", null))

    suspend fun answerFollowRequest(username: String, accept: Boolean) {
        // accept true POSTs to .../accept and false to .../reject, each with "{}" as the body.
        sendUnit("POST", "me/follow-requests/${encode(username)}/${if (accept) "accept" else "reject"}", "{}")
    }

    suspend fun removeFollower(username: String) {
        sendUnit("DELETE", "me/followers/${encode(username)}", null)
    }

    // The list serializer is named explicitly because the reply is a top-level JSON array.
    suspend fun sessions(): List<SessionInfo> =
        json.decodeFromString(ListSerializer(SessionInfo.serializer()), execute("GET", "me/sessions", null))

    suspend fun revokeSession(id: String) {
        sendUnit("DELETE", "me/sessions/${encode(id)}", null)
    }

    suspend fun revokeOtherSessions(password: String?): RevokedCount {
        // A null password is dropped, so PasswordBody(null) goes out as "{}".
        val body = json.encodeToString(PasswordBody.serializer(), PasswordBody(password))
        return json.decodeFromString(RevokedCount.serializer(), execute("POST", "me/sessions/revoke-others", body))
    }

    suspend fun changePassword(current: String, next: String) {
        val body = json.encodeToString(
            PasswordChangeBody.serializer(),
            PasswordChangeBody(current, next),
        )
        sendUnit("POST", "me/password", body)
    }

    suspend fun requestEmailChange(email: String, password: String?) {
        // A null password is left out of the body; the request only starts the change, and
        // cancelEmailChange DELETEs the same path.
        val body = json.encodeToString(EmailChangeBody.serializer(), EmailChangeBody(email, password))
        sendUnit("POST", "me/email", body)
    }

    suspend fun cancelEmailChange() {
        sendUnit("DELETE", "me/email", null)
    }

    suspend fun notification(id: String): AppNotification =
        json.decodeFromString(AppNotification.serializer(), execute("GET", "notifications/${encode(id)}", null))

    suspend fun unfollow(username: String) {
        // DELETE on the same path that follow PUTs to.
        sendUnit("DELETE", "users/${encode(username)}/follow", null)
    }

    suspend fun followers(username: String, cursor: String?): UserPage =
        json.decodeFromString(UserPage.serializer(), execute("GET", "users/${encode(username)}/followers${cursorQuery(cursor)}", null))

    suspend fun following(username: String, cursor: String?): UserPage =
        json.decodeFromString(UserPage.serializer(), execute("GET", "users/${encode(username)}/following${cursorQuery(cursor)}", null))

    // ---- Mail and stories ----

    suspend fun mailMessage(folder: String, uid: Long, validity: Long, remoteImages: Boolean): MailMessage = json.decodeFromString(
        execute(
            "GET",
            "mail/messages/$uid?folder=${encode(folder)}&uid_validity=$validity&remote_images=$remoteImages",
            null))
    // The single uid is wrapped in a one-item list for MailAction, and a null destination is left
    // out of the body.
    suspend fun mailAction(folder: String, validity: Long, uid: Long, action: String, destination: String? = null) = sendUnit(
        "POST",
        "mail/actions",
        json.encodeToString(MailAction(folder, validity, listOf(uid), action, destination))
    )
    // Builds and sends a multipart request itself instead of using execute, because it needs its
    // own client and its own error mapping.
    suspend fun mailWrite(data: MailCompose, files: List<MailUpload>, draft: Boolean): JsonObject =
        withContext(Dispatchers.IO) {
            // FORM multipart, with the message JSON as a part named "message" carrying the
            // filename message.json and the JSON type.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "message",
                    "message.json",
                    json.encodeToString(data).toRequestBody(jsonType)
                )
            // Each attachment becomes one more "attachments" part named after its file and typed
            // as octet-stream.
            files.forEach {
                body.addFormDataPart(
                    "attachments",
                    it.name,
                    it.bytes.toRequestBody("application/octet-stream".toMediaType())
                )
            }
            val target = if (draft) "mail/drafts" else "mail/send"
            // authorized supplies the URL, user agent and token, and POST replaces its default
            // GET.
            val request = authorized(target).post(body.build()).build()
            // Single attempt: no retry on connection failure.
            try {
                // A fresh client is derived from uploads with retryOnConnectionFailure off, so
                // OkHttp does not resend the message after a failed connection. It keeps the
                // 190-second limits of uploads.
                uploads.newBuilder().retryOnConnectionFailure(false).build().newCall(request)
                    .execute().use {
                        // Read before the status check so that an error body can be parsed.
                        val text = it.body.string()
                        if (!it.isSuccessful) {
                            // This is the fallback when the body holds no parseable error code:
                            // 413 becomes "body_too_large", and any other status becomes
                            // "generic".
                            val code = if (it.code == 413) "body_too_large" else "generic"
                            // A parseable server code wins over the fallback. Example: a send
                            // answered with 502 and no JSON gives "generic", which is reported as
                            // "mail_send_uncertain"; the same reply to a draft stays "generic"; a
                            // 500 carrying "mail_send_failed" keeps that code.
                            val serverCode =
                                runCatching { json.decodeFromString<ErrorBody>(text).error.code }.getOrDefault(code)
                            // On send, a 5xx other than "mail_send_failed" is reported as uncertain.
                            throw ApiException(
                                if (!draft && it.code >= 500 && serverCode != "mail_send_failed") "mail_send_uncertain" else serverCode,
                                it.code
                            )
                        }
                        // On success the reply is returned as a raw JsonObject for the caller to
                        // read.
                        json.decodeFromString<JsonObject>(text)
                    }
            } catch (error: IOException) {
                // For a send, an I/O failure leaves it unknown whether the server took the
                // message, so it maps to "mail_send_uncertain"; for a draft it maps to "network".
                throw ApiException(if (draft) "network" else "mail_send_uncertain", 0)
            }
        }
    // Uses the uploads client, so a slow attachment gets 190 seconds instead of the 30 seconds on
    // http.
    suspend fun mailAttachment(folder: String, uid: Long, validity: Long, part: String): ByteArray =
        withContext(Dispatchers.IO) {
            // The part id and the folder are encoded; uid and validity are plain numbers.
            val request =
                authorized("mail/messages/$uid/attachments/${encode(part)}?folder=${encode(folder)}&uid_validity=$validity")
                    .get().build()
            try {
                uploads.newCall(request).execute().use {
                    // Any non-2xx maps to "mail_unavailable", with the real status kept.
                    if (!it.isSuccessful) throw ApiException("mail_unavailable", it.code)
                    it.body.byteStream()
                        .use { stream ->
                            // Limit of 20 MiB per attachment.
                            val bytes = stream.readMailBytes(20971520)
                            // A result over 20,971,520 bytes is rejected with 413 even though the
                            // server answered with a 2xx.
                            if (bytes.size > 20971520) throw ApiException("mail_attachment_limit", 413)
                            bytes
                        }
                }
            } catch (error: IOException) {
                // Connection and read failures become "network" with status 0.
                throw ApiException("network", 0)
            }
        }

    // Decodes a top-level JSON array of groups.
    suspend fun storyStrip(): List<StoryGroup> = json.decodeFromString(execute("GET", "stories", null))
    // cursor defaults to null, so the first page needs only the username.
    suspend fun userStories(username: String, cursor: String? = null): StoryPage =
        json.decodeFromString(execute("GET", "users/${encode(username)}/stories${cursorQuery(cursor)}", null))
    suspend fun story(id: String): Story = json.decodeFromString(execute("GET", "stories/${encode(id)}", null))

    /** Creates or updates one story keyed by the client request id. */
    suspend fun saveStory(request: String, media: String?, caption: String?): Story {
        // A PUT keyed by the client request id, so repeating it with the same id addresses the
        // same story path; cancelStory DELETEs that path.
        val raw = execute(
            "PUT",
            "stories/by-request/${encode(request)}",
            json.encodeToString(StoryInput.serializer(), StoryInput(media, caption)),
        )
        return json.decodeFromString(Story.serializer(), raw)
    }

    /** Deletes a story. */
    suspend fun deleteStory(id: String) {
        sendUnit("DELETE", "stories/${encode(id)}", null)
    }

    /** Cancels a story authoring flow by its client request id. */
    suspend fun cancelStory(request: String) {
        sendUnit("DELETE", "stories/by-request/${encode(request)}", null)
    }

    /** Marks a story as viewed. */
    suspend fun viewStory(id: String) {
        // "{}" gives the POST its required body; the reply is discarded.
        sendUnit("POST", "stories/${encode(id)}/view", "{}")
    }

    /** Reads one page of a story's viewers. */
    suspend fun storyViewers(id: String, cursor: String?): StoryViewerPage {
        // Same cursor rules as the other paged lists.
        val uri = "stories/${encode(id)}/viewers${cursorQuery(cursor)}"
        return json.decodeFromString(StoryViewerPage.serializer(), execute("GET", uri, null))
    }

    /** Replies to a story with a chat message. */
    suspend fun replyStory(id: String, request: String, text: String): ChatMessage {
        // The client request id travels in the body with the text, and the reply is the resulting
        // chat message.
        val payload = StoryReply(request, text)
        val raw = execute(
            "POST",
            "stories/${encode(id)}/reply",
            json.encodeToString(StoryReply.serializer(), payload),
        )
        return json.decodeFromString(ChatMessage.serializer(), raw)
    }

    /** Uploads a story photo. */
    suspend fun uploadStoryPhoto(
        request: String,
        bytes: ByteArray,
        progress: (Float) -> Unit,
    ): Media = json.decodeFromString(
        Media.serializer(),
        upload("media/story-photos/${encode(request)}", bytes, progress),
    )

    /** Uploads a story video. */
    suspend fun uploadStoryVideo(
        request: String,
        source: VideoSource,
        progress: (Float) -> Unit,
    ): Media = uploadVideoKind(request, source, progress, true)

    /** Checks whether one discovery post is still available. */
    suspend fun discoveryAvailable(id: String): DiscoveryAvailability = json.decodeFromString(
        DiscoveryAvailability.serializer(),
        execute("GET", "discover/posts/${encode(id)}/available", null),
    )

    /** Reads one discovery post page. */
    suspend fun discover(cursor: String?): PostPage = json.decodeFromString(
        PostPage.serializer(),
        execute("GET", "discover/posts${cursorQuery(cursor)}", null),
    )

    /** Reads suggested people to discover. */
    suspend fun suggestions(): List<SuggestedUser> = json.decodeFromString(
        ListSerializer(SuggestedUser.serializer()),
        execute("GET", "discover/people", null),
    )

    /** Reads one page of a discovery ring. */
    suspend fun orbit(ring: String, cursor: String? = null, limit: Int = 12): OrbitPage {
        // The path already has "?ring=", so the cursor is joined with "&".
        val cursorPart = cursor?.let { "&cursor=${encode(it)}" }.orEmpty()
        // Example: ring "a" with no cursor and the default limit gives orbit?ring=a&limit=12.
        val uri = "orbit?ring=${encode(ring)}&limit=$limit" +
            cursorPart
        return json.decodeFromString(OrbitPage.serializer(), execute("GET", uri, null))
    }
}
