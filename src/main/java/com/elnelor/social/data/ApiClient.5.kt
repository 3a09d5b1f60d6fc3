package com.elnelor.social.data

import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class ApiClient(
    private val json: Json,
    private val videoUploads: OkHttpClient,
) {

    /**
     * Retractar tu reacción. El caller usa el `ReactionsAnswer` de esta
     * respuesta para actualizar la vista con el snapshot del servidor.
     */
    suspend fun unreact(id: String, seq: Long): ReactionsAnswer {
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
        // This call returns nothing, so the caller has no server snapshot to reconcile with,
        // unlike `deleteForEveryone`.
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
        // When there is no cursor, nothing is appended, so the first page carries only `q`. The
        // query text is URL-encoded, while the numeric cursor needs no encoding.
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
        val len = file.length()
        // Límite de 100 MB para un vídeo de mensaje.
        if (len > 104_857_600L) {
            // The status is 0 because no request is ever sent for an oversized file.
            throw ApiException("body_too_large", 0)
        }
        val body = object : RequestBody() {
            override fun contentType() = "video/mp4".toMediaType()

            // The length is read once, before the upload starts, and both the size check and the
            // declared body length use that same value.
            override fun contentLength() = len

            override fun writeTo(sink: BufferedSink) {
                file.source().use { source ->
                    var written = 0L
                    while (true) {
                        // Each pass moves at most 8,192 bytes from the file straight into the
                        // sink's buffer, so memory use stays bounded whatever the video's size.
                        val read = source.read(sink.buffer, 8_192L)
                        if (read == -1L) break
                        // Emitting after every chunk hands the bytes on before progress is
                        // reported, so the reported fraction follows what has been written out
                        // rather than what has been read.
                        sink.emit()
                        written += read
                        // The `len > 0` check avoids dividing by zero for an empty file. In that
                        // case `onProgress` is never called. Example: 8,192 bytes written of
                        // 16,384 reports 0.5.
                        if (len > 0) onProgress(written.toFloat() / len)
                    }
                }
            }
        }
        // Video bodies go through the `videoUploads` client passed to the constructor, while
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
        val raw = upload("media/message-photos/${encode(clientRequestId)}", bytes, onProgress)
        return json.decodeFromString(Media.serializer(), raw)
    }
}
