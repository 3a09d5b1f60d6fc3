/*
 * Compose screens for the mailbox: the folder list with paging, a message reader, a composer and a
 * blocked-senders dialog, all working against the server through ApiClient. MailboxScreen owns the
 * shared state (the open folder, the mailbox status, the opened message, a busy flag, and error
 * and notice texts) and hands those MutableStates down. The reader's actions close the message and
 * reload the list by writing to that state. Most actions run through runBusy, which ignores a new
 * start while one is running and turns failures into localized mail errors. Each composition picks
 * one pane: an open draft wins over an opened message, which wins over the folder list.
 */
package com.elnelor.social.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.elnelor.social.R
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.MailAttachment
import com.elnelor.social.data.MailCompose
import com.elnelor.social.data.MailMessage
import com.elnelor.social.data.MailRetained
import com.elnelor.social.data.MailStatus
import com.elnelor.social.data.MailUpload
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.push.Notices
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The mailbox's folders, under the names the server gives them. */
private val MailFolders = listOf("INBOX", "Junk", "Trash", "Sent", "Drafts")

/** Opens the mailbox at a message of the inbox (a mail notice's uid and uid validity). */
fun NavHostController.openMailAt(uid: Long, validity: Long) = navigate("mail?uid=$uid&v=$validity")

/** Loads the mailbox status (unread count, quota) and brings the open folder up to date. */
internal suspend fun refreshMailbox(api: ApiClient, cache: MailFolderMemory, status: MutableState<MailStatus?>, folder: MutableState<String>) {
    // The status is loaded first. If mailStatus throws, the folder is not refreshed and runBusy
    // shows the failure.
    status.value = api.mailStatus()
    // Refreshes the memory of whatever folder is open when this line runs, passing that folder's
    // name.
    cache.refresh(api, folder.value)
}

/** Opens a message of the folder; the server marks it seen, and the mail notice goes once nothing is unread. */
internal suspend fun openMail(
    api: ApiClient,
    cache: MailFolderMemory,
    context: Context,
    folder: MutableState<String>,
    opened: MutableState<MailMessage?>,
    status: MutableState<MailStatus?>,
    uid: Long,
) {
    // The last argument is false, so the message comes without remote images. It is read with the
    // folder memory's validity, so the uid is checked against the list it came from.
    opened.value = api.mailMessage(folder.value, uid, cache.validity, false)
    // Marks the row seen in the local list only. This avoids reloading the folder just to drop the
    // bold unread style.
    cache.rows = cache.rows.map { if (it.uid == uid) it.copy(seen = true) else it }
    // The status is fetched again because opening the message may change the unread count.
    status.value = api.mailStatus()
    // A missing status or unread count counts as zero here. In that case the mail notice is also
    // cancelled.
    if ((status.value?.unread ?: 0L) == 0L) Notices.cancelMail(context)
}

/** Runs [block] once at a time, showing a failure as the localized mail error. */
internal fun CoroutineScope.runBusy(busy: MutableState<Boolean>, error: MutableState<String>, block: suspend () -> Unit) {
    // Guards against double taps. A call made while busy returns at once and does not clear the
    // current error.
    if (busy.value) return
    busy.value = true
    // Each run starts with a clean error, so a stale failure does not stay under a later success.
    error.value = ""
    // busy is set before launching, so buttons bound to it are disabled from the next composition
    // on, before the block starts.
    launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation (for example, the screen leaving composition) is passed on rather than
            // shown as a mail error.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes the localized text that mailError picks from the
            // exception's code.
            error.value = e.mailError()
        } finally {
            // Runs on success, failure and cancellation alike, so busy cannot stay stuck on true.
            busy.value = false
        }
    }
}

/** The mail codes in mail words; other server codes as everywhere else. */
internal fun Exception.mailError(): String = L10n.text(
    when (val code = (this as? ApiException)?.code) {
        "mail_attachment_limit" -> R.string.ui_en_fazla_10_ek_dosya_basina_8_mib_to_532159
        "mail_send_uncertain" -> R.string.ui_gonderim_sonucu_belirsiz_ayni_iletiy_9f7f6b
        "mail_send_failed" -> R.string.ui_ileti_gonderilemedi_posta_sunucusu_k_e6166d
        "mail_unavailable", "network" -> R.string.ui_postaya_erisilemedi_baglantini_kontr_543fa6
        "mail_validity_changed" -> R.string.ui_posta_klasoru_degisti_yenile_ve_ilet_aea14d
        "mail_invalid_recipients" -> R.string.ui_alici_adreslerini_ve_ileti_alanlarin_772c45
        "mail_too_many_recipients" -> R.string.ui_bir_iletiye_en_fazla_10_alici_ekleye_397919
        // Exceptions that are not ApiException have no code and get the generic error. Any other
        // code falls to errorText.
        null -> R.string.error_generic
        else -> errorText(code)
    },
)

/**
 * The Junk, Trash and Sent folders get localized labels. INBOX, Drafts and any other name show as
 * the server spells them.
 */
@Composable
private fun folderLabel(name: String): String = when (name) {
    "Junk" -> localizedString(R.string.reason_spam)
    "Trash" -> localizedString(R.string.ui_cop_4f6d3c)
    "Sent" -> localizedString(R.string.ui_gonderilenler_079a68)
    else -> name
}

/**
 * The mailbox: folders, the list with paging, a message, the composer and the blocked senders.
 * [initialUid] and [initialValidity] open a message of the inbox once it has loaded.
 */
@Composable
internal fun MailboxScreen(api: ApiClient, initialUid: Long?, initialValidity: Long?) {
    // LocalContext is used to cancel the mail notice when an opened message leaves nothing unread.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One MailFolderMemory per folder, made once and kept across recompositions. Switching folders
    // keeps each folder's rows, paging and validity instead of discarding them.
    val memory = remember { MailMemory().apply { MailFolders.forEach { folders[it] = MailFolderMemory() } } }
    // folder only ever takes "INBOX" or a name from MailFolders, so the getValue call below always
    // finds a memory.
    val folder = remember { mutableStateOf("INBOX") }
    val status = remember { mutableStateOf<MailStatus?>(null) }
    val opened = remember { mutableStateOf<MailMessage?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    // A non-null draft means the composer is showing.
    var writing by remember { mutableStateOf<MailCompose?>(null) }
    var blocking by remember { mutableStateOf(false) }
    // Read again on every composition, so cache always follows the open folder. Callbacks created
    // here still hold the memory of the folder that was open when they were made.
    val cache = memory.folders.getValue(folder.value)
    // Runs once per entry into the screen. Since folder starts at INBOX, cache here is the inbox's
    // memory.
    LaunchedEffect(Unit) {
        runBusy(busy, error) {
            refreshOnStart(api, cache, status, folder)
            // A message named by a mail notice is opened only after the first refresh, and its
            // validity goes along with the uid.
            if (initialUid != null) openIfCurrent(initialValidity, cache, initialUid, api, context, folder, opened, status, error)
        }
    }
    // Copied into locals so the when branches can smart-cast the delegated and MutableState values
    // to non-null.
    val draft = writing
    val mail = opened.value
    when {
        // After a send or a saved draft, the composer and any opened message close. The folder and
        // status are then reloaded, since a sent or saved message changes folder contents.
        draft != null -> MailComposeForm(api, draft, onClose = { writing = null }) { sent ->
            writing = null
            opened.value = null
            if (sent) notice.value = L10n.text(R.string.ui_posta_sunucusu_iletiyi_kabul_etti_al_0396f3)
            scope.runBusy(busy, error) { reloadWithStatus(api, cache, status, folder) }
        }
        // Reply, forward or edit-draft in the reader hand their MailCompose up here, which
        // switches to the composer.
        mail != null -> MailReader(api, mail, cache, folder, opened, status, scope, busy, error, notice) { writing = it }
        else -> Column(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = ColumnGap) {
            Text(localizedString(R.string.ui_elnelor_mail_87ca87), style = MaterialTheme.typography.headlineSmall, color = navy)
            status.value?.let { current ->
                Text(current.address, color = inkSoft)
                // Any state other than "active" shows the mailbox-preparing text under the
                // address.
                if (current.state != "active") Text(localizedString(R.string.ui_posta_kutun_hazirlaniyor_hazirlik_ot_c7c0dc), color = inkSoft)
                if (current.usedBytes != null && current.limitBytes != null) {
                    // Bytes to MiB with one decimal: 5,242,880 used bytes / 1,048,576 gives "5.0".
                    val used = "%.1f".format(current.usedBytes / 1048576.0)
                    // coerceAtLeast(0) keeps "left" at 0.0 instead of negative when usage is over
                    // the limit. For example, 11 MiB used of 10 MiB shows 0.0.
                    val left = "%.1f".format((current.limitBytes - current.usedBytes).coerceAtLeast(0) / 1048576.0)
                    Text(localizedString(R.string.ui_kullanilan_1_s_mib_kalan_2_s_mib_kot_97b85c, used, left), color = inkSoft)
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                TextButton(onClick = { scope.runBusy(busy, error) { reloadWithStatus(api, cache, status, folder) } }, enabled = !busy.value, content = ComposableSingletonsMailbox.refreshText)
                // Each new message gets a fresh random sendKey. The old notice is cleared so a
                // past "sent" text does not carry over.
                TextButton(onClick = { notice.value = ""; writing = MailCompose(sendKey = UUID.randomUUID().toString()) }, content = ComposableSingletonsMailbox.newEmailText)
                // Opens the blocked-senders dialog, drawn on top of whichever pane is showing.
                TextButton(onClick = { blocking = true }, content = ComposableSingletonsMailbox.blockedSendersText)
            }
            // The chips are disabled while busy, so the folder cannot change under a running load.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                MailFolders.forEach { name ->
                    FilterChip(
                        selected = folder.value == name,
                        enabled = !busy.value,
                        onClick = {
                            folder.value = name
                            scope.runBusy(busy, error) { reloadFolder(memory.folders.getValue(name), api, folder) }
                        },
                        label = { Text(folderLabel(name)) },
                    )
                }
            }
            // Errors and notices are shown in the list as well as in the reader, since both read
            // the same states.
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            if (notice.value.isNotEmpty()) Text(notice.value, color = inkSoft)
            val rows = cache.rows
            LazyColumn(Modifier.weight(1f)) {
                // The empty-folder text waits for loaded, so it does not flash before the first
                // load returns.
                if (cache.loaded && rows.isEmpty()) item(content = ComposableSingletonsMailbox.emptyFolderText)
                // Rows are disabled while busy, so a message cannot be opened in the middle of
                // another call.
                items(rows.size, key = MailItemKey({ it.uid }, rows), contentType = MailItemContentType({ null }, rows)) { index ->
                    MailRow(rows[index], folder.value, !busy.value, openItemAction(rows[index], api, cache, context, folder, opened, status, scope, busy, error))
                }
                // The "more" button shows while fewer rows are held than the folder's total. For
                // example, 50 rows of a total of 120 shows it; 120 of 120 hides it.
                if (rows.size < cache.total) item {
                    // Reads the next page into the open folder's memory, named by folder.value at
                    // the time of the tap.
                    TextButton(onClick = { scope.runBusy(busy, error) { cache.more(api, folder.value) } }, enabled = !busy.value, content = ComposableSingletonsMailbox.moreText)
                }
            }
        }
    }
    // Drawn after the when, so the dialog can sit over the composer, reader or list.
    if (blocking) BlockedSendersDialog(api) { blocking = false }
}

@Composable
private fun MailRow(mail: MailMessage, folder: String, enabled: Boolean, onClick: () -> Unit) {
    // Sent mail and drafts name their recipients, other folders the sender.
    val people = if (folder == "Sent" || folder == "Drafts") mail.to else mail.senders
    // Each person shows by name, or by address when the name is empty. Several are joined with
    // commas.
    val who = people.joinToString(", ") { it.name.ifEmpty { it.address } }
    // Only unread rows get this description, so screen readers announce unread mail. Read rows
    // keep their default text.
    val unread = localizedString(R.string.ui_e_posta_okunmamis_1_s_5d79e0, who)
    Column(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 8.dp)
            .semantics { if (!mail.seen) contentDescription = unread },
    ) {
        // Unread mail is bold, and seen mail is normal weight.
        Text(who, color = navy, fontWeight = if (mail.seen) FontWeight.Normal else FontWeight.Bold)
        Text(mail.subject, color = inkSoft)
    }
}

/**
 * http or https URLs in the shown body, ending at whitespace, angle brackets or a double quote.
 */
private val MailLink = Regex("https?://[^\\s<>\"]+")
/**
 * Group 1 is the https address of an img tag's double-quoted src. http and single-quoted sources
 * are not matched.
 */
private val RemoteImage = Regex("<img[^>]*\\ssrc=\"(https://[^\"]+)\"", RegexOption.IGNORE_CASE)

/** One message with its attachments and the actions the folder allows; they run in the mailbox's [scope], as they close the message. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MailReader(
    api: ApiClient,
    mail: MailMessage,
    cache: MailFolderMemory,
    folder: MutableState<String>,
    opened: MutableState<MailMessage?>,
    status: MutableState<MailStatus?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    onWrite: (MailCompose) -> Unit,
) {
    val context = LocalContext.current
    // A tapped link is held here and opened only after the confirmation dialog below.
    var link by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf(false) }
    // remote and images are keyed on the uid, so opening another message turns remote images off
    // again and drops the old bitmaps.
    var remote by remember(mail.uid) { mutableStateOf(false) }
    var images by remember(mail.uid) { mutableStateOf<List<Bitmap>>(emptyList()) }
    var saving by remember { mutableStateOf<MailAttachment?>(null) }
    // CreateDocument only takes a file name, so the chosen attachment waits in saving until the
    // user picks where to save.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val file = saving
        // A null uri means the save dialog was cancelled, and nothing is downloaded.
        if (uri != null && file != null) scope.runBusy(busy, error) { downloadAttachment(api, mail, cache, file, folder, context, uri, notice) }
    }
    // Back closes the message and returns to the list without a server call.
    BackHandler { opened.value = null }
    // Reruns when the message object or the remote flag changes. This covers the refetched message
    // that loading remote images puts into opened.
    LaunchedEffect(mail, remote) {
        // Image URLs are taken from the HTML and fetched on the IO dispatcher. URLs for which
        // fetchRemoteImage gives null are dropped.
        if (remote) images = withContext(Dispatchers.IO) { RemoteImage.findAll(mail.html).mapNotNull { fetchRemoteImage(it.groupValues[1]) }.toList() }
    }
    // The own address is needed so "reply all" can leave it out. It is null until the status has
    // loaded.
    val own = status.value?.address
    fun addresses(list: List<com.elnelor.social.data.MailAddress>) = list.joinToString(", ") { it.address }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = ColumnGap) {
        TextButton(onClick = { opened.value = null }, content = ComposableSingletonsMailbox.closeText)
        Text(mail.subject, style = MaterialTheme.typography.titleLarge, color = navy)
        Text(localizedString(R.string.ui_kimden_1_s_alici_2_s_bilgi_3_s_d8ac62, addresses(mail.senders), addresses(mail.to), addresses(mail.cc)), color = inkSoft)
        Text(L10n.dateTime(mail.date), color = inkSoft)
        if (mail.blockedImages > 0) {
            Text(localizedString(R.string.ui_uzak_gorseller_varsayilan_kapalidir__7c66b8), color = inkSoft)
            TextButton(
                enabled = !busy.value,
                onClick = { scope.runBusy(busy, error) { opened.value = api.mailMessage(folder.value, mail.uid, cache.validity, true); remote = true } },
                content = ComposableSingletonsMailbox.loadRemoteImagesText,
            )
        }
        // Plain text is preferred. Otherwise tags are replaced by spaces and the result trimmed:
        // "<p>Hi</p>" becomes "Hi".
        val body = mail.text.ifEmpty { mail.html.replace(Regex("<[^>]*>"), " ").trim() }
        Text(buildAnnotatedString {
            // last is the index just after the previous link, so the text between links is
            // appended exactly once.
            var last = 0
            MailLink.findAll(body).forEach { found ->
                append(body.substring(last, found.range.first))
                // A tap does not open the URL. It only sets link, which brings up the dialog at
                // the end of this composable.
                withLink(LinkAnnotation.Clickable(found.value) { link = found.value }) { append(found.value) }
                last = found.range.last + 1
            }
            // Appends the text after the last link, or the whole body when there is no link.
            append(body.substring(last))
        })
        val remoteImage = localizedString(R.string.ui_e_postadaki_uzak_gorsel_fb839c)
        images.forEach { Image(it.asImageBitmap(), remoteImage, Modifier.fillMaxWidth()) }
        mail.attachments.forEach { file ->
            TextButton(enabled = !busy.value, onClick = { saving = file; saver.launch(file.filename) }) { Text("${file.filename} · ${(file.size + 1023) / 1024} KiB") }
        }
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        if (notice.value.isNotEmpty()) Text(notice.value, color = inkSoft)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Drafts are edited instead of replied to or forwarded.
            if (folder.value == "Drafts") {
                // The draft's own validity goes with it, so the composer can keep its saved
                // attachments.
                TextButton(enabled = !busy.value, onClick = { onWrite(draftOf(mail, cache.validity)) }, content = ComposableSingletonsMailbox.editDraftText)
            } else {
                TextButton(enabled = !busy.value, onClick = { onWrite(replyOf(mail, own, false)) }, content = ComposableSingletonsMailbox.replyText)
                TextButton(enabled = !busy.value, onClick = { onWrite(replyOf(mail, own, true)) }, content = ComposableSingletonsMailbox.replyAllText)
                TextButton(enabled = !busy.value, onClick = { onWrite(forwardOf(mail, folder.value, cache.validity)) }, content = ComposableSingletonsMailbox.forwardText)
            }
            TextButton(
                enabled = !busy.value,
                onClick = { scope.runBusy(busy, error) { api.mailAction(folder.value, cache.validity, mail.uid, "unseen"); opened.value = null; refreshMailbox(api, cache, status, folder) } },
                content = ComposableSingletonsMailbox.unreadText,
            )
            // Junk gets "not spam". Sent and Drafts get neither spam action nor block.
            if (folder.value == "Junk") {
                TextButton(enabled = !busy.value, onClick = { scope.runBusy(busy, error) { moveMailAndRefresh(api, cache, mail, folder, opened, status) } }) {
                    Text(localizedString(R.string.ui_spam_degil_6008be))
                }
            } else if (folder.value != "Sent" && folder.value != "Drafts") {
                TextButton(enabled = !busy.value, onClick = { scope.runBusy(busy, error) { moveMailAndRefresh(api, cache, mail, folder, opened, status) } }) {
                    Text(localizedString(R.string.ui_spam_olarak_isaretle_83f159))
                }
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        scope.runBusy(busy, error) {
                            // Every sender is blocked before the move. If a block fails, the
                            // exception ends the block and the message stays where it is.
                            mail.senders.forEach { api.mailBlock(it.address, true) }
                            moveMailAndRefresh(api, cache, mail, folder, opened, status)
                        }
                    },
                    content = ComposableSingletonsMailbox.blockSenderText,
                )
            }
            // Only Trash offers permanent deletion, and only behind a confirmation dialog. Other
            // folders move the message to Trash.
            if (folder.value == "Trash") {
                TextButton(enabled = !busy.value, onClick = { deleting = true }, content = ComposableSingletonsMailbox.deletePermanentlyText)
            } else {
                TextButton(enabled = !busy.value, onClick = { scope.runBusy(busy, error) { trashMailAndRefresh(api, cache, mail, folder, opened, status) } }) {
                    Text(localizedString(R.string.ui_cope_tasi_bec0a7))
                }
            }
        }
    }
    // The confirmation shows the full URL before anything leaves the app.
    link?.let { url ->
        AlertDialog(
            onDismissRequest = { link = null },
            title = ComposableSingletonsMailbox.externalLinkTitle,
            text = { Text(url) },
            confirmButton = {
                TextButton(
                    onClick = { link = null; runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                    content = ComposableSingletonsMailbox.openInBrowserText,
                )
            },
            dismissButton = { TextButton(onClick = { link = null }, content = ComposableSingletonsMailbox.keepText) },
        )
    }
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = ComposableSingletonsMailbox.deletePermanentlyTitle,
            text = ComposableSingletonsMailbox.deletePermanentlyWarning,
            confirmButton = {
                TextButton(
                    onClick = { deleting = false; scope.runBusy(busy, error) { deleteOpenedMail(api, cache, mail, folder, opened, status) } },
                    content = ComposableSingletonsMailbox.deletePermanentlyText,
                )
            },
            dismissButton = { TextButton(onClick = { deleting = false }, content = ComposableSingletonsMailbox.keepText) },
        )
    }
}

/**
 * Case-insensitive, so "RE: x" stays as it is, while "x" becomes "Re: x".
 */
private fun prefixed(prefix: String, subject: String) = if (subject.startsWith(prefix, ignoreCase = true)) subject else "$prefix $subject"

/** A reply to the sender (or its reply-to), and with [all] to the other recipients but the own address too. */
private fun replyOf(mail: MailMessage, own: String?, all: Boolean): MailCompose {
    // Reply-To addresses win. The senders are used only when there is no Reply-To.
    val first = mail.replyTo.ifEmpty { mail.senders }.map { it.address }
    // Reply-all adds To and Cc, minus the own address (compared case-insensitively) and minus
    // anyone already in the first list, without repeats. When own is null, nothing is removed for
    // it.
    val others = if (all) (mail.to + mail.cc).map { it.address }.filter { !it.equals(own, ignoreCase = true) && it !in first }.distinct() else emptyList()
    // Each quoted line of the body gets "> " in front, after two empty lines for the answer.
    // References become the old references plus this message's id, or null when both are empty.
    return MailCompose(
        to = first.joinToString(", "),
        cc = others.joinToString(", "),
        subject = prefixed("Re:", mail.subject),
        text = "\n\n" + mail.text.lines().joinToString("\n") { "> $it" },
        inReplyTo = mail.messageId.ifEmpty { null },
        references = "${mail.references} ${mail.messageId}".trim().ifEmpty { null },
        sendKey = UUID.randomUUID().toString(),
    )
}

/** A forward keeps the message's attachments on the server. */
private fun forwardOf(mail: MailMessage, folder: String, validity: Long) = MailCompose(
    subject = prefixed("Fwd:", mail.subject),
    text = "\n\n" + L10n.text(R.string.ui_iletilen_ileti_1_s_2_s_30f13a, mail.senders.joinToString(", ") { it.address }, mail.subject) + "\n\n" + mail.text,
    sendKey = UUID.randomUUID().toString(),
    retained = mail.attachments.takeIf { it.isNotEmpty() }?.let { files -> MailRetained(folder, mail.uid, validity, files.map { it.id }) },
)

/** A draft opens as it was saved; sending or saving it replaces it. */
private fun draftOf(mail: MailMessage, validity: Long) = MailCompose(
    to = mail.draftTo.orEmpty(),
    cc = mail.draftCc.orEmpty(),
    bcc = mail.draftBcc.orEmpty(),
    subject = mail.subject,
    text = mail.text,
    draftId = mail.draftId,
    sendKey = mail.sendKey ?: UUID.randomUUID().toString(),
    retained = mail.attachments.takeIf { it.isNotEmpty() }?.let { files -> MailRetained("Drafts", mail.uid, validity, files.map { it.id }) },
)

/** The composer; [onDone] gets true after a send, false after a draft was saved. */
@Composable
private fun MailComposeForm(api: ApiClient, start: MailCompose, onClose: () -> Unit, onDone: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val compose = remember { mutableStateOf(start) }
    val upload = remember { mutableStateOf<List<MailUpload>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { picked ->
        if (picked.isNotEmpty()) {
            // Set before launching, so the attach, send and save buttons are disabled from the
            // next composition on.
            working.value = true
            // Reading picked files does not go through runBusy, so it is not refused while busy is
            // set.
            scope.launch { addPickedAttachments(picked, context, upload, compose, error, working) }
        }
    }
    // Any edit away from the starting form, or any new upload, counts as a change that needs a
    // confirmation before closing.
    val changed = compose.value != start || upload.value.isNotEmpty()
    // Both the close button and back go through this, so unsaved work is never dropped without the
    // dialog.
    val close = { if (changed) asking = true else onClose() }
    BackHandler(onBack = close)
    // onDone runs only if mailWrite returns. On failure the form stays open with the error shown.
    // draft true saves, and false sends, which onDone receives as true.
    fun write(draft: Boolean) = scope.runBusy(busy, error) {
        api.mailWrite(compose.value, upload.value, draft)
        onDone(!draft)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = ColumnGap) {
        TextButton(onClick = close, content = ComposableSingletonsMailbox.closeText)
        val value = compose.value
        OutlinedTextField(value.to, { compose.value = compose.value.copy(to = it) }, Modifier.fillMaxWidth(), label = ComposableSingletonsMailbox.toText)
        OutlinedTextField(value.cc, { compose.value = compose.value.copy(cc = it) }, Modifier.fillMaxWidth(), label = ComposableSingletonsMailbox.ccText)
        OutlinedTextField(value.bcc, { compose.value = compose.value.copy(bcc = it) }, Modifier.fillMaxWidth(), label = ComposableSingletonsMailbox.bccText)
        OutlinedTextField(value.subject, { compose.value = compose.value.copy(subject = it) }, Modifier.fillMaxWidth(), label = ComposableSingletonsMailbox.subjectText)
        OutlinedTextField(value.text, { compose.value = compose.value.copy(text = it) }, Modifier.fillMaxWidth(), label = ComposableSingletonsMailbox.messageText, minLines = 4)
        value.retained?.let { kept ->
            kept.ids.forEach { id ->
                TextButton(onClick = { compose.value = compose.value.copy(retained = kept.copy(ids = kept.ids - id).takeIf { it.ids.isNotEmpty() }) }) {
                    Text(localizedString(R.string.ui_korunan_1_s_eki_kaldir_536cc6, id))
                }
            }
        }
        upload.value.forEach { file ->
            TextButton(onClick = { upload.value = upload.value - file }) {
                // Same KiB rounding as in the reader: (bytes + 1023) / 1024.
                Text(localizedString(R.string.ui_1_s_2_s_kib_kaldir_cb654e, file.name, (file.bytes.size + 1023) / 1024))
            }
        }
        Text(localizedString(R.string.ui_en_fazla_10_ek_dosya_basina_8_mib_to_521e77), color = inkSoft)
        TextButton(onClick = { picker.launch("*/*") }, enabled = !working.value, content = ComposableSingletonsMailbox.attachText)
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { write(false) }, enabled = !busy.value && !working.value, content = ComposableSingletonsMailbox.sendText)
            OutlinedButton(onClick = { write(true) }, enabled = !busy.value && !working.value, content = ComposableSingletonsMailbox.saveDraftText)
        }
    }
    if (asking) {
        // Confirming calls onClose directly, which throws away both the edits and the uploads.
        AlertDialog(
            onDismissRequest = { asking = false },
            title = ComposableSingletonsMailbox.closeMessageTitle,
            text = ComposableSingletonsMailbox.unsavedChangesText,
            confirmButton = { TextButton(onClick = onClose, content = ComposableSingletonsMailbox.closeText) },
            dismissButton = { TextButton(onClick = { asking = false }, content = ComposableSingletonsMailbox.backToEditingText) },
        )
    }
}

/** The blocked senders, each with unblock; the last unblock can be undone. */
@Composable
private fun BlockedSendersDialog(api: ApiClient, onClose: () -> Unit) {
    // This dialog keeps its own busy and error, separate from the mailbox's.
    val scope = rememberCoroutineScope()
    val blocked = remember { mutableStateOf<List<String>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    var undo by remember { mutableStateOf<String?>(null) }
    // The list loads once when the dialog opens. The load runs in this effect's scope, so closing
    // the dialog cancels it.
    LaunchedEffect(Unit) { runBusy(busy, error) { loadBlockedList(api, blocked) } }
    AlertDialog(
        onDismissRequest = onClose,
        title = ComposableSingletonsMailbox.blockedSendersTitle,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = ColumnGap) {
                // "No blocked senders" waits until busy clears, so it does not show while the list
                // is still loading.
                if (blocked.value.isEmpty() && !busy.value) Text(localizedString(R.string.ui_engellenen_gonderen_yok_3341c0))
                blocked.value.forEach { address ->
                    Text(address, color = navy)
                    // undo is set only after the unblock succeeds. Only the latest unblocked
                    // address is kept, so an earlier one can no longer be undone.
                    TextButton(enabled = !busy.value, onClick = { scope.runBusy(busy, error) { updateBlockedList(api, address, blocked); undo = address } }) {
                        Text(localizedString(R.string.ui_1_s_engeli_kaldir_dc757c, address))
                    }
                }
                undo?.let { address ->
                    TextButton(
                        enabled = !busy.value,
                        onClick = { scope.runBusy(busy, error) { api.mailBlock(address, true); loadBlockedList(api, blocked); undo = null } },
                        content = ComposableSingletonsMailbox.undoText,
                    )
                }
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = ComposableSingletonsMailbox.closeText) },
    )
}
