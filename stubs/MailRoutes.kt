// Stand-in server endpoints for mail (see StandInServer.kt): each account has a mailbox at
// <username>@elnelor.com (StandInState.mailboxes); mail sent to another account's address lands in
// its inbox, or in its Junk when that account blocked the sender. Status, folder pages, changes since
// a uid, a message (remote images held back unless asked for), attachments, actions (move, trash,
// delete, seen / unseen), send and drafts (multipart), blocked senders.
package com.elnelor.social.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import mockwebserver3.MockResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

private const val MAIL_PAGE = 20
private const val MAIL_QUOTA = 1L shl 30
private const val FILE_LIMIT = 8 shl 20
private const val UPLOAD_LIMIT = 16 shl 20
private val ADDRESS = Regex("^[^@\\s,;<>]+@[^@\\s,;<>]+\\.[^@\\s,;<>]+$")
private val REMOTE_IMAGE = Regex("<img[^>]*\\ssrc=\"https?://[^\"]*\"[^>]*>", RegexOption.IGNORE_CASE)

fun User.mailAddress(): String = "$username@elnelor.com"

/** Puts a fresh copy of a mail into the mailbox of each account among [recipients]. */
fun StandInState.deliver(from: String, recipients: List<String>, make: () -> StoredMail) = synchronized(this) {
    recipients.mapNotNull { address -> users.values.firstOrNull { it.mailAddress().equals(address, ignoreCase = true) } }.distinct().forEach { user ->
        val box = mailbox(user)
        box.folders.getValue(if (from.lowercase() in box.blocked) "Junk" else "INBOX").put(make())
    }
}

/** Mail from one account to another, as if sent through the server (tests seed mail with it). */
fun StandInState.mail(from: User, to: User, subject: String, text: String, html: String = "", attachments: List<Pair<String, ByteArray>> = emptyList()) =
    deliver(from.mailAddress(), listOf(to.mailAddress())) { StoredMail(from.mailAddress(), listOf(to.mailAddress()), emptyList(), subject, text, html, attachments) }

private fun addresses(list: List<String>) = JsonArray(list.map { buildJsonObject { put("address", it) } })

/** The MailMessage object; [full] adds the body, the bcc and a draft's compose fields. */
private fun StoredMail.json(full: Boolean, remoteImages: Boolean = false): JsonObject = buildJsonObject {
    put("uid", uid)
    put("subject", subject)
    put("from", addresses(listOf(from)))
    put("to", addresses(to))
    put("cc", addresses(cc))
    put("seen", seen)
    put("date", date)
    put("messageId", messageId)
    put("references", references)
    putJsonArray("attachments") {
        attachments.forEachIndexed { index, (name, bytes) -> addJsonObject { put("id", "${index + 1}"); put("filename", name); put("size", bytes.size) } }
    }
    if (!full) return@buildJsonObject
    put("bcc", addresses(bcc))
    put("text", text)
    put("html", if (remoteImages) html else html.replace(REMOTE_IMAGE, ""))
    put("blockedImages", if (remoteImages) 0 else REMOTE_IMAGE.findAll(html).count())
    draft?.let { compose ->
        put("draftId", compose.text("draft_id"))
        put("sendKey", compose.text("send_key"))
        put("draftTo", compose.text("to"))
        put("draftCc", compose.text("cc"))
        put("draftBcc", compose.text("bcc"))
    }
}

private fun Call.folder(user: User, name: String?): MailFolder = state.mailbox(user).folders[name] ?: fail(404, "not_found")

/** Uids are only good within the validity they were read in. */
private fun MailFolder.check(validity: Long?) {
    if (validity != this.validity) fail(409, "mail_validity_changed")
}

private fun MailFolder.mail(uid: Long?): StoredMail = mails.firstOrNull { it.uid == uid } ?: fail(404, "not_found")

private fun Mailbox.usedBytes(): Long = folders.values.sumOf { folder -> folder.mails.sumOf { mail -> mail.text.length.toLong() + mail.attachments.sumOf { it.second.size } } }

fun Routes.mailRoutes() {
    on("GET", "mail/status") {
        val user = me()
        val box = state.mailbox(user)
        json(buildJsonObject {
            put("address", user.mailAddress())
            put("state", "active")
            put("unread", box.folders.getValue("INBOX").mails.count { !it.seen })
            put("used_bytes", box.usedBytes())
            put("limit_bytes", MAIL_QUOTA)
        })
    }
    // Newest first, MAIL_PAGE a page.
    on("GET", "mail/messages") {
        val folder = folder(me(), query("folder"))
        val page = query("page")?.toIntOrNull() ?: 0
        val newest = folder.mails.sortedByDescending { it.uid }
        json(buildJsonObject {
            putJsonArray("messages") { newest.drop(page * MAIL_PAGE).take(MAIL_PAGE).forEach { add(it.json(false)) } }
            put("total", newest.size)
            put("page", page)
            put("pageSize", MAIL_PAGE)
            put("uidValidity", folder.validity)
        })
    }
    // What came after since_uid, with every uid still present and the unseen ones; another
    // validity answers reset, more than a page of new mail answers more.
    on("GET", "mail/changes") {
        val folder = folder(me(), query("folder"))
        val reset = query("uid_validity")?.toLongOrNull() != folder.validity
        val since = query("since_uid")?.toLongOrNull() ?: 0
        val added = if (reset) emptyList() else folder.mails.filter { it.uid > since }.sortedByDescending { it.uid }
        json(buildJsonObject {
            put("uidValidity", folder.validity)
            put("reset", reset)
            put("uidNext", folder.uidNext)
            putJsonArray("added") { added.take(MAIL_PAGE).forEach { add(it.json(false)) } }
            put("more", added.size > MAIL_PAGE)
            putJsonArray("present") { folder.mails.forEach { add(JsonPrimitive(it.uid)) } }
            putJsonArray("unseen") { folder.mails.filter { !it.seen }.forEach { add(JsonPrimitive(it.uid)) } }
        })
    }
    // Reading a message marks it seen.
    on("GET", "mail/messages/{uid}") {
        val folder = folder(me(), query("folder"))
        folder.check(query("uid_validity")?.toLongOrNull())
        val mail = folder.mail(path("uid").toLongOrNull())
        mail.seen = true
        json(mail.json(true, query("remote_images") == "true"))
    }
    on("GET", "mail/messages/{uid}/attachments/{part}") {
        val folder = folder(me(), query("folder"))
        folder.check(query("uid_validity")?.toLongOrNull())
        val mail = folder.mail(path("uid").toLongOrNull())
        val part = mail.attachments.getOrNull((path("part").toIntOrNull() ?: 0) - 1) ?: fail(404, "not_found")
        binary(part.second, "application/octet-stream")
    }
    // A move or trash gives the mail the next uid of the folder it goes to.
    on("POST", "mail/actions") {
        val user = me()
        val body = body()
        val box = state.mailbox(user)
        val folder = folder(user, body.text("folder"))
        folder.check(body["uid_validity"]?.jsonPrimitive?.longOrNull)
        val mails = (body["uids"] as? JsonArray).orEmpty().map { folder.mail(it.jsonPrimitive.longOrNull) }
        when (val action = body.text("action")) {
            "move", "trash" -> {
                val target = box.folders[if (action == "trash") "Trash" else body.text("destination")] ?: fail(400, "invalid_body")
                mails.forEach { folder.mails -= it; target.put(it) }
            }
            "delete" -> folder.mails -= mails.toSet()
            "seen", "unseen" -> mails.forEach { it.seen = action == "seen" }
            else -> fail(400, "invalid_body")
        }
        noContent()
    }
    on("POST", "mail/send") { write(draft = false) }
    on("POST", "mail/drafts") { write(draft = true) }
    on("GET", "mail/blocked-senders") {
        json(JsonArray(state.mailbox(me()).blocked.map(::JsonPrimitive)))
    }
    on("POST", "mail/blocked-senders") {
        val box = state.mailbox(me())
        val body = body()
        val address = body.text("address")?.trim()?.lowercase()?.takeIf(ADDRESS::matches) ?: fail(400, "mail_invalid_recipients")
        if (body["blocked"]?.jsonPrimitive?.booleanOrNull == true) box.blocked += address else box.blocked -= address
        noContent()
    }
}

/**
 * mail/send and mail/drafts: a `message` part (the MailCompose JSON) and `attachments` parts. Kept
 * attachments (retained) are copied from their message; a draft id replaces that draft; a send key
 * already sent answers with the first send instead of sending again.
 */
private fun Call.write(draft: Boolean): MockResponse {
    val user = me()
    val box = state.mailbox(user)
    val boundary = request.headers["Content-Type"]?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "invalid_body")
    var compose: JsonObject? = null
    val files = mutableListOf<Pair<String, ByteArray>>()
    MultipartReader(Buffer().write(raw()), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "attachment"
            when (name) {
                "message" -> compose = Json.parseToJsonElement(part.body.readUtf8()) as? JsonObject
                "attachments" -> files += filename to part.body.readByteArray()
            }
        }
    }
    val message = compose ?: fail(400, "invalid_body")
    val kept = (message["retained"] as? JsonObject)?.let { retained ->
        val folder = folder(user, retained.text("folder"))
        folder.check(retained["uid_validity"]?.jsonPrimitive?.longOrNull)
        val original = folder.mail(retained["uid"]?.jsonPrimitive?.longOrNull)
        retained["ids"]?.jsonArray.orEmpty().map { id -> original.attachments.getOrNull((id.jsonPrimitive.content.toIntOrNull() ?: 0) - 1) ?: fail(404, "not_found") }
    }.orEmpty()
    // The app's limits: 10 files with the kept ones, 8 MiB a file, 16 MiB of new files.
    if (kept.size + files.size > 10 || files.any { it.second.size > FILE_LIMIT } || files.sumOf { it.second.size } > UPLOAD_LIMIT) fail(413, "mail_attachment_limit")
    fun list(key: String) = message.text(key).orEmpty().split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
    val to = list("to")
    val cc = list("cc")
    val bcc = list("bcc")
    val sendKey = message.text("send_key")
    if (!draft) {
        sendKey?.let(box.sent::get)?.let { return json(buildJsonObject { put("uid", it) }) }
        val recipients = to + cc + bcc
        if (recipients.isEmpty() || recipients.any { !ADDRESS.matches(it) }) fail(400, "mail_invalid_recipients")
        if (recipients.size > 10) fail(400, "mail_too_many_recipients")
    }
    val from = user.mailAddress()
    val references = listOfNotNull(message.text("references"), message.text("in_reply_to")).joinToString(" ").trim()
    fun make() = StoredMail(from, to, cc, message.text("subject").orEmpty(), message.text("text").orEmpty(), attachments = kept + files, references = references)
    val drafts = box.folders.getValue("Drafts")
    message.text("draft_id")?.let { id -> drafts.mails.removeAll { it.draft?.text("draft_id") == id } }
    if (draft) {
        val id = message.text("draft_id") ?: state.newId()
        val saved = make().apply { seen = true; this.draft = JsonObject(message + ("draft_id" to JsonPrimitive(id))) }
        drafts.put(saved)
        return json(buildJsonObject { put("draft_id", id); put("uid", saved.uid) })
    }
    val sent = make().apply { seen = true; this.bcc = bcc }
    box.folders.getValue("Sent").put(sent)
    sendKey?.let { box.sent[it] = sent.uid }
    state.deliver(from, to + cc + bcc) { make() }
    return json(buildJsonObject { put("uid", sent.uid) })
}
