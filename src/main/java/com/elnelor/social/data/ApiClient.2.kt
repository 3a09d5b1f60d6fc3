package com.elnelor.social.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSource
import okio.buffer
import okio.source

class ApiClient(
    private val baseUrl: String,
    private val token: () -> String?,
) {
    private val json = JSON

    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    // Аплоад видео: callTimeout снят.
    private val videoUploads = http.newBuilder()
        .callTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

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

    private suspend fun uploadVideoKind(
        clientRequestId: String,
        source: VideoSource,
        onProgress: (Float) -> Unit,
        story: Boolean,
    ): Media {
        // The limit is 100 MiB: 100 * 1024 * 1024 = 104857600 bytes. It is checked before any
        // request is built, so an oversized file fails with code 0 and never touches the network.
        if (source.length > 100L * 1024 * 1024) throw ApiException("body_too_large", 0)
        val body = object : RequestBody() {
            override fun contentType() = "video/mp4".toMediaType()
            // The declared length must match the bytes the stream yields, or OkHttp fails the
            // request.
            override fun contentLength() = source.length
            override fun writeTo(sink: BufferedSink) {
                val stream = source.open()
                // Считает отправленные байты и сообщает прогресс.
                val counting = object : ForwardingSource(stream.source().buffer()) {
                    var sent = 0L
                    override fun read(sink: Buffer, byteCount: Long): Long {
                        val n = super.read(sink, byteCount)
                        if (n > 0) {
                            sent += n
                            // Progress is bytes read from the file over source.length, so 52428800
                            // of 104857600 bytes gives 0.5. It counts what was handed to OkHttp,
                            // not what the server acknowledged, and runs on the thread writing the
                            // body.
                            onProgress(sent.toFloat() / source.length)
                        }
                        return n
                    }
                }
                // writeTo can be called again when OkHttp retries the request, so each call opens
                // a fresh stream and closes it here, restarting progress from zero.
                counting.buffer().use { sink.writeAll(it) }
            }
        }
        val prefix = if (story) "media/videos/story" else "media/videos"
        val response = upload("$prefix/${encode(clientRequestId)}", body, videoUploads)
        return json.decodeFromString(response)
    }

    /**
     * The interceptor reads token() on every request, so a token changed after the client is built
     * is still applied. With no token the request goes out without Authorization.
     */
    fun playbackClient(): OkHttpClient =
        http.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                token()?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }
            .build()

    fun videoUrl(id: String): String = "${baseUrl}api/v1/media/${encode(id)}/video"

    suspend fun cancelUpload(clientRequestId: String) {
        sendUnit("DELETE", "media/uploads/${encode(clientRequestId)}", null)
    }

    suspend fun setAvatar(
        bytes: ByteArray,
        cropX: Float,
        cropY: Float,
        cropSize: Float,
        onProgress: (Float) -> Unit,
    ): Account = json.decodeFromString(
        upload(
            "me/avatar?crop_x=$cropX&crop_y=$cropY&crop_size=$cropSize",
            bytes,
            onProgress,
        )
    )

    suspend fun removeAvatar(): Account =
        json.decodeFromString(execute("DELETE", "me/avatar", null))

    suspend fun photo(id: String, size: String): ByteArray = withContext(Dispatchers.IO) {
        try {
            http.newCall(
                authorized("media/${encode(id)}/$size").build()
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    // Any unsuccessful status is reported as not_found, keeping the real HTTP code
                    // alongside.
                    throw ApiException("not_found", response.code)
                }
                response.body.bytes()
            }
        } catch (e: IOException) {
            // Every IOException, timeouts included, becomes code 0, so callers cannot tell it
            // apart from the size check.
            throw ApiException("network", 0)
        }
    }

    suspend fun deletePost(id: String) {
        sendUnit("DELETE", "posts/${encode(id)}", null)
    }

    suspend fun post(id: String): Post = json.decodeFromString(execute("GET", "posts/${encode(id)}", null))
}

private val JSON = Json {
    // Unknown response fields are ignored, and defaults are always sent in request bodies.
    ignoreUnknownKeys = true
    encodeDefaults = true
}
