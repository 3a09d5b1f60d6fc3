/*
 * Drives the app's mailbox screens end to end under Robolectric, signed in as Ada, and checks each
 * UI action against the server's in-memory mailboxes reached through server.state. Each test seeds
 * mail with server.state.mail, opens the inbox through openMailbox, and acts through press, see
 * and type. It then either waits for text on screen or reads a server folder through box. File
 * transfers go through the content resolver's shadow: answer completes a pending activity result
 * with a Uri, and a stream registered for that Uri supplies or receives the bytes.
 */
package com.elnelor.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.elnelor.social.stubs.User
import com.elnelor.social.stubs.mail
import com.elnelor.social.stubs.mailAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The mailbox from the own profile, against the stand-in server's mailboxes. */
@RunWith(RobolectricTestRunner::class)
class MailTest : AppTest() {
    /**
     * Both accounts are fields, so JUnit's fresh instance per test creates them before any test
     * body runs; Ada is the one signed in, and Bob only sends and receives through the server.
     */
    private val ada = server.state.addUser("ada@example.org", "ada_l", "Ada", "correct horse")
    private val bob = server.state.addUser("bob@example.org", "bob_b", "Bob", "correct horse")

    /** Shown anywhere in a node's text, a field's too. */
    private fun see(text: String) = waitFor(hasText(text, substring = true))

    /** Clicks the last enabled clickable node with [label]: a dialog's button over the screen's. */
    private fun press(label: String) {
        // Requiring enabled as well as clickable skips a disabled node with the same text. waitFor
        // blocks until at least one match exists, so onLast never runs on an empty list.
        val button = hasClickAction() and isEnabled() and hasText(label)
        waitFor(button)
        compose.onAllNodes(button).onLast().tryScrollTo().performClick()
    }

    /**
     * The resource overload resolves the string through text first, so matching uses the same
     * wording the UI renders.
     */
    private fun press(label: Int) = press(text(label))

    /** Signed in as Ada, on the mailbox's inbox. */
    private fun openMailbox() {
        launch(ada)
        press(R.string.nav_me)
        press(R.string.ui_elnelor_mail_87ca87)
        // Waiting for Ada's own mail address confirms that the mailbox loaded for the signed-in
        // account before any test acts on it.
        see(ada.mailAddress())
    }

    /**
     * getValue throws when the folder name is absent, so a misspelled folder fails the test
     * instead of reading as an empty list.
     */
    private fun box(user: User, folder: String) = server.state.mailbox(user).folders.getValue(folder).mails

    /** Answers the picker or the save dialog the activity started last. */
    private fun answer(data: Uri) = scenario!!.onActivity {
        val shadow = shadowOf(it)
        // Takes a recorded start-for-result intent off the shadow's list and feeds it back with
        // RESULT_OK and the Uri as data. It must follow the press that starts the picker or
        // dialog, or no intent is recorded to answer.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(data))
    }

    @Test
    fun theInboxListsMailPicksUpNewMailOnRefreshAndOpensIt() {
        server.state.mail(bob, ada, "Hello Ada", "First letter")
        openMailbox()
        see("Hello Ada")
        // This mail is added after the inbox has loaded, so it can appear only through the
        // refresh; seen is read from the server's copy after the mail is opened.
        server.state.mail(bob, ada, "Second", "The second letter")
        press(R.string.refresh)
        press("Second")
        see("The second letter")
        assertTrue(box(ada, "INBOX").single { it.subject == "Second" }.seen)
    }

    @Test
    fun aNewUidValidityReloadsTheFolder() {
        server.state.mail(bob, ada, "Hello Ada", "First letter")
        openMailbox()
        see("Hello Ada")
        // The server renumbers the inbox: the held uids mean nothing under the new validity.
        server.state.mailbox(ada).folders.getValue("INBOX").apply { validity = 2; uidNext = 5; mails.single().uid = 4 }
        server.state.mail(bob, ada, "After the move", "Renumbered")
        press(R.string.refresh)
        press("After the move")
        see("Renumbered")
    }

    @Test
    fun remoteImagesLoadOnlyWhenAskedFor() {
        // The html body has an img with a remote src, and the test expects the notice text until
        // the load button is pressed.
        server.state.mail(bob, ada, "News", "", html = "<p>Read on</p><img src=\"https://127.0.0.1/pixel.png\">")
        openMailbox()
        press("News")
        see(text(R.string.ui_uzak_gorseller_varsayilan_kapalidir__7c66b8))
        press(R.string.ui_uzak_gorselleri_yukle_gonderen_actig_0b2fbf)
        waitGone(text(R.string.ui_uzak_gorseller_varsayilan_kapalidir__7c66b8))
        see("Read on")
    }

    @Test
    fun moreLoadsTheNextPage() {
        // Letters 0 to 20 make 21 mails. The newest, Letter 20, must be on the first page, and
        // Letter 0 only after the more button, so the first page holds fewer than 21.
        repeat(21) { server.state.mail(bob, ada, "Letter $it", "Body $it") }
        openMailbox()
        see("Letter 20")
        // The list is lazy, so the more button may not be composed until the list scrolls to it;
        // scrolling the scrollable node first lets press find it.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text(R.string.ui_daha_fazla_f67dab)))
        press(R.string.ui_daha_fazla_f67dab)
        see("Letter 0")
    }

    @Test
    fun aReplyLandsInSentAndInTheSendersInbox() {
        server.state.mail(bob, ada, "Hello Ada", "First letter")
        openMailbox()
        press("Hello Ada")
        press(R.string.messages_reply)
        type(R.string.ui_mesaj_1e8688, "Thanks")
        press(R.string.live_chat_send)
        see(text(R.string.ui_posta_sunucusu_iletiyi_kabul_etti_al_0396f3))
        // single also checks that exactly one mail reached Bob. startsWith leaves room for
        // anything the app adds after the typed text.
        val reply = box(bob, "INBOX").single()
        assertEquals("Re: Hello Ada", reply.subject)
        assertTrue(reply.text.startsWith("Thanks"))
        press(R.string.ui_gonderilenler_079a68)
        see("Re: Hello Ada")
    }

    @Test
    fun aForwardKeepsTheAttachmentAndItDownloads() {
        val bytes = "meeting notes".toByteArray()
        server.state.mail(bob, ada, "Notes", "See the file", attachments = listOf("notes.txt" to bytes))
        openMailbox()
        press("Notes")
        val saved = ByteArrayOutputStream()
        val target = Uri.parse("content://documents/notes.txt")
        // Writes the app makes to the target Uri land in saved, so the saved bytes can be compared
        // with the original.
        shadowOf(context.contentResolver).registerOutputStream(target, saved)
        // The chip's label includes the size as the app formats it: the 13 bytes of "meeting
        // notes" are shown as 1 KiB.
        press("notes.txt · 1 KiB")
        answer(target)
        see(text(R.string.ui_ek_sectigin_konuma_kaydedildi_dosyay_05b014))
        assertArrayEquals(bytes, saved.toByteArray())
        press(R.string.ui_ilet_d2e89b)
        type(R.string.ui_alici_15d1ef, bob.mailAddress())
        press(R.string.live_chat_send)
        see(text(R.string.ui_posta_sunucusu_iletiyi_kabul_etti_al_0396f3))
        val forwarded = box(bob, "INBOX").single()
        assertEquals("Fwd: Notes", forwarded.subject)
        // Attachments are name-to-bytes pairs, so second is the content the forward carried.
        assertArrayEquals(bytes, forwarded.attachments.single().second)
    }

    @Test
    fun anAttachmentOver8MiBIsRefused() {
        openMailbox()
        press(R.string.email_new)
        val picked = Uri.parse("content://documents/big.bin")
        // 8 MiB is 8 * 1024 * 1024 = 8,388,608 bytes; one byte more is the smallest file the limit
        // has to refuse.
        shadowOf(context.contentResolver).registerInputStream(picked, ByteArrayInputStream(ByteArray(8 * 1024 * 1024 + 1)))
        press(R.string.ui_text_cfa6c62bae)
        answer(picked)
        see(text(R.string.ui_en_fazla_10_ek_dosya_basina_8_mib_to_532159))
    }

    @Test
    fun aSavedDraftOpensFromDraftsAndSendsFromThere() {
        openMailbox()
        press(R.string.email_new)
        type(R.string.ui_alici_15d1ef, bob.mailAddress())
        type(R.string.ui_konu_6aa0e7, "Plan")
        // The draft has only a recipient and a subject when saved.
        press(R.string.ui_taslagi_kaydet_b4ad6c)
        press("Drafts")
        press("Plan")
        press(R.string.ui_taslagi_duzenle_f314fd)
        press(R.string.live_chat_send)
        see(text(R.string.ui_posta_sunucusu_iletiyi_kabul_etti_al_0396f3))
        assertEquals("Plan", box(bob, "INBOX").single().subject)
        // After sending from Drafts, the server's Drafts folder must be empty, so the draft does
        // not survive the send.
        assertTrue(box(ada, "Drafts").isEmpty())
    }

    @Test
    fun trashThenDeletePermanently() {
        server.state.mail(bob, ada, "Old news", "Nothing")
        openMailbox()
        press("Old news")
        press(R.string.ui_cope_tasi_bec0a7)
        see(text(R.string.ui_bu_klasor_bos_fe0e93))
        press(R.string.ui_cop_4f6d3c)
        press("Old news")
        press(R.string.ui_kalici_sil_a6269a)
        see(text(R.string.ui_ileti_kalici_silinsin_mi_e2d2c6))
        // The same label is pressed a second time to confirm in the dialog that the first press
        // opened.
        press(R.string.ui_kalici_sil_a6269a)
        see(text(R.string.ui_bu_klasor_bos_fe0e93))
        assertTrue(box(ada, "Trash").isEmpty())
    }

    @Test
    fun spamAndBackToTheInbox() {
        server.state.mail(bob, ada, "Offer", "Buy now")
        openMailbox()
        press("Offer")
        press(R.string.ui_spam_olarak_isaretle_83f159)
        see(text(R.string.ui_bu_klasor_bos_fe0e93))
        press(R.string.reason_spam)
        press("Offer")
        press(R.string.ui_spam_degil_6008be)
        press("INBOX")
        see("Offer")
        // After the round trip the server's INBOX must hold the mail exactly once.
        assertEquals(1, box(ada, "INBOX").size)
    }

    @Test
    fun aBlockedSendersNextMailGoesToSpamUntilUnblocked() {
        server.state.mail(bob, ada, "Offer", "Buy now")
        openMailbox()
        press("Offer")
        press(R.string.ui_gondereni_engelle_spam_e_tasi_1ede2f)
        see(text(R.string.ui_bu_klasor_bos_fe0e93))
        // This mail is delivered by the server alone, with no app action, so its filing into Junk
        // happens on the server.
        server.state.mail(bob, ada, "Another offer", "Buy more")
        // Both mails are in Junk in arrival order.
        assertEquals(listOf("Offer", "Another offer"), box(ada, "Junk").map { it.subject })
        press(R.string.ui_engellenen_e_posta_gonderenleri_62c578)
        // The unblock button's label is a format string filled with Bob's address, so it is
        // matched fully formatted.
        press(context.getString(R.string.ui_1_s_engeli_kaldir_dc757c, bob.mailAddress()))
        see(text(R.string.ui_engellenen_gonderen_yok_3341c0))
        server.state.mail(bob, ada, "Hi again", "Plain")
        // The list equality also shows that the inbox holds nothing else: the two earlier offers
        // stay in Junk.
        assertEquals(listOf("Hi again"), box(ada, "INBOX").map { it.subject })
    }
}
