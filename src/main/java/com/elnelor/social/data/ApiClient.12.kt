package com.elnelor.social.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(
    private val baseUrl: String,
    private val sessionStore: SessionStore,
    private val pushTokenStore: PushTokenStore,
    private val appLanguage: AppLanguage,
    private val uploads: OkHttpClient,
    private val forceRefresh: (Session) -> Unit,
    private val onAuthenticationLinked: (Session) -> Unit = {},
    private val clearAppCache: () -> Unit = {},
) {
    suspend fun mailMessage(folder: String, uid: Long, validity: Long, remoteImages: Boolean): MailMessage = json.decodeFromString(
        execute(
            "GET",
            "mail/messages/$uid?folder=${encode(folder)}&uid_validity=$validity&remote_images=${remoteImages.toString()}",
            null))
    // Only one uid is acted on per call, sent as a one-element list together with the folder's uid
    // validity.
    suspend fun mailAction(folder: String, validity: Long, uid: Long, action: String, destination: String? = null) = sendUnit(
        "POST",
        "mail/actions",
        json.encodeToString(MailAction(folder, validity, listOf(uid), action, destination))
    )
    suspend fun mailWrite(data: MailCompose, files: List<MailUpload>, draft: Boolean): JsonObject =
        withContext(Dispatchers.IO) {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "message",
                    "message.json",
                    json.encodeToString(data).toRequestBody(jsonType)
                )
            // Every file becomes its own "attachments" part under its own name, sent as raw
            // octet-stream bytes; an empty list sends the message part alone.
            files.forEach {
                body.addFormDataPart(
                    "attachments",
                    it.name,
                    it.bytes.toRequestBody("application/octet-stream".toMediaType())
                )
            }
            val target = if (draft) "mail/drafts" else "mail/send"
            val request = authorized(target).post(body.build()).build()
            // Single attempt: no retry on connection failure.
            try {
                // Retries are off for this call only, because resending a multipart send after a
                // dropped connection could deliver the same mail twice.
                uploads.newBuilder().retryOnConnectionFailure(false).build().newCall(request)
                    .execute().use {
                        val text = it.body.string()
                        if (!it.isSuccessful) {
                            // A 413 whose body holds no readable error code falls back to
                            // "body_too_large"; any other unparsable failure becomes "generic".
                            val code = if (it.code == 413) "body_too_large" else "generic"
                            val serverCode =
                                runCatching { json.decodeFromString<ErrorBody>(text).error.code }.getOrDefault(code)
                            // On send, a 5xx other than "mail_send_failed" is reported as uncertain.
                            throw ApiException(
                                if (!draft && it.code >= 500 && serverCode != "mail_send_failed") "mail_send_uncertain" else serverCode,
                                it.code
                            )
                        }
                        json.decodeFromString<JsonObject>(text)
                    }
            } catch (error: IOException) {
                // A dropped connection during send may happen after the server already sent the
                // mail, so it is reported as uncertain rather than a plain network error; drafts
                // can simply be saved again.
                throw ApiException(if (draft) "network" else "mail_send_uncertain", 0)
            }
        }
    suspend fun mailAttachment(folder: String, uid: Long, validity: Long, part: String): ByteArray =
        withContext(Dispatchers.IO) {
            val request =
                authorized("mail/messages/$uid/attachments/${encode(part)}?folder=${encode(folder)}&uid_validity=$validity")
                    .get().build()
            try {
                uploads.newCall(request).execute().use {
                    if (!it.isSuccessful) throw ApiException("mail_unavailable", it.code)
                    it.body.byteStream()
                        .use { stream ->
                            // Limit of 20 MiB per attachment.
                            val bytes = stream.readMailBytes(20971520)
                            if (bytes.size > 20971520) throw ApiException("mail_attachment_limit", 413)
                            bytes
                        }
                }
            } catch (error: IOException) {
                throw ApiException("network", 0)
            }
        }

    suspend fun storyStrip(): List<StoryGroup> = json.decodeFromString(execute("GET", "stories", null))
    suspend fun userStories(username: String, cursor: String? = null): StoryPage =
        json.decodeFromString(execute("GET", "users/${encode(username)}/stories${cursorQuery(cursor)}", null))
    suspend fun story(id: String): Story = json.decodeFromString(execute("GET", "stories/${encode(id)}", null))
}
