package com.elnelor.social.data

import java.io.File
import kotlinx.serialization.json.Json

// Suspend calls that upload voice media and query upload status, mark a conversation as read,
// and create, list, look up, resume and heartbeat streams.
class ApiClient {

    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing decode; isLenient false
     * still rejects malformed JSON such as unquoted keys.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = false
    }

    @Throws(ApiException::class)
    suspend fun uploadVoice(
        clientRequestId: String,
        file: File,
        onProgress: (Float) -> Unit,
    ): Media {
        // Voice files above 3 MiB are rejected before reading them.
        if (file.length() > 3145728L) {
            // Status 0 marks a client-side rejection, since no request was sent.
            throw ApiException("body_too_large", 0)
        }
        // The whole file is held in memory, which the 3 MiB limit keeps bounded.
        val bytes = file.readBytes()
        return json.decodeFromString(
            Media.serializer(),
            upload("media/voice/${encode(clientRequestId)}", bytes, onProgress),
        )
    }

    /**
     * Lets a caller learn the outcome of an upload keyed by the same clientRequestId, for example
     * after an interrupted uploadVoice.
     */
    suspend fun uploadStatus(clientRequestId: String): Media =
        json.decodeFromString(
            Media.serializer(),
            execute("GET", "media/uploads/${encode(clientRequestId)}", null),
        )

    /**
     * Audio reuses the photo download path, differing only in the media kind argument.
     */
    suspend fun audio(id: String): ByteArray = photo(id, "audio")

    suspend fun markConversationRead(id: String, seq: Long): ReadState =
        json.decodeFromString(
            ReadState.serializer(),
            execute(
                "POST",
                "conversations/${encode(id)}/read",
                json.encodeToString(MarkReadBody.serializer(), MarkReadBody(seq)),
            ),
        )

    /**
     * requestId is sent in the body so the server can recognise a repeated create.
     */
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

    /**
     * POSTs here send an empty JSON object rather than no body.
     */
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

}
