/*
 * Computes the orbit geometry for a screen width and drives the Orbit screen's data: three
 * separately paged rings, the selected person's card, and follow or message actions. Each
 * RingState loads pages from ApiClient into Compose state, keeps a stack of earlier cursors and
 * schedules a reload when the soonest story on the page expires. The card follows the same pattern
 * with its own request job and expiry timer. A successful follow or unfollow reloads the card and
 * all three rings. A 401 from any request calls the unauthorized callback.
 */
package com.elnelor.social.ui

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.R
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.OrbitCard
import com.elnelor.social.data.OrbitPage
import com.elnelor.social.data.OrbitPerson
import com.elnelor.social.i18n.L10n
import java.time.Duration
import java.time.Instant
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Font scale raises the headroom (never shrinks cards). */
internal fun orbitLayout(width: Float, fontScale: Float = 1f): OrbitLayout {
    // Widths under 544 use 85% of the width.
    val height = if (width < 544f) width * 0.85f else width
    // Headroom grows with font scales above 1.
    val headroom = 48f + 16f * fontScale.coerceAtLeast(1f)
    // Outer radii: half of the width left after the 32 margin on both sides, less a 4 gap; at
    // least 1 to avoid dividing by zero below.
    val outerX = ((width - 32f * 2) / 2 - 4f).coerceAtLeast(1f)
    // Worked example: width 400 at font scale 1 gives height 340, headroom 64, outerX 164 and
    // outerY 134.
    val outerY = ((height - headroom) / 2 - 4f).coerceAtLeast(1f)
    // Minimum clearance between neighbouring card centres, measured in outer radii; 66 is the card
    // width and headroom plus 2 its height.
    val chord = hypot(66f / outerX, (headroom + 2f) / outerY)
    // The first slot count (largest first) and radius (smallest first) that clears
    // the headroom and keeps neighbouring cards apart wins; if none fits, a
    // single-slot layout without orbit radius is returned.
    for (candidate in listOf(12, 10, 8, 6, 4, 3, 2)) {
        // The multiplier sets the inner orbit's radii as a fraction of the outer radii.
        for (multiplier in listOf(0.5f, 0.55f, 0.6f, 0.65f, 0.7f, 0.75f, 0.8f, 0.85f, 0.9f)) {
            val arc = 2f * multiplier
            // The first term is the distance between neighbouring inner slots, 2m·sin(π/n). The
            // second is the law-of-cosines distance from an inner slot to an outer point half a
            // step away. Both are in outer-radius units, the same units as chord.
            val gap = min(
                arc * sin(PI.toFloat() / candidate),
                sqrt(1f + multiplier * multiplier - arc * cos(PI.toFloat() / candidate)),
            )
            val orbit = multiplier * outerY
            // For width 400, chord is about 0.636. Six slots fail because 2·0.5·sin(30°) = 0.5.
            // Four slots at multiplier 0.5 pass: the gap is about 0.707 and the orbit is 67, which
            // is at least 64.
            if (orbit >= headroom / 2f + 32f && gap >= chord) {
                // The inner horizontal radius uses the same multiplier as the vertical one.
                return OrbitLayout(
                    height, outerX, outerY, outerX * multiplier, orbit, candidate, headroom,
                )
            }
        }
    }
    // No slot count fits, so a single slot with zero orbit radii is returned.
    return OrbitLayout(height, outerX, outerY, 0f, 0f, 1, headroom)
}

/** The slot count of the layout for the given width (1 when no orbit fits). */
fun orbitCapacity(width: Float): Int = orbitLayout(width).capacity

/** Remaining time until [until]: the span from the [server] timestamp minus the
 *  monotonic time elapsed since receipt; 0 when missing or unparsable. */
fun orbitStoryRemaining(
    until: String?,
    server: String,
    received: Long,
    now: Long = SystemClock.elapsedRealtime(),
): Long {
    // A null target returns before any parsing.
    until ?: return 0L
    // A parse failure in either timestamp yields 0 instead of throwing.
    return runCatching {
        // Elapsed time is clamped at 0. If the target is 300 s after the server time and 20 s have
        // elapsed, the result is 280000. An expired target gives a negative value.
        Duration.between(Instant.parse(server), Instant.parse(until)).toMillis() -
            (now - received).coerceAtLeast(0L)
    }.getOrDefault(0L)
}

/**
 * The rings and the card are Compose state. The unauthorized callback runs on any 401.
 */
class OrbitViewModel(
    val api: ApiClient,
    private val unauthorized: () -> Unit,
) : ViewModel() {
    /**
     * The ring name is sent to api.orbit together with the current cursor and capacity.
     */
    inner class RingState(val ring: String) {
        var page by mutableStateOf<OrbitPage?>(null); private set
        var busy by mutableStateOf(false); private set
        private var errorResource by mutableStateOf<Int?>(null)
        val error: String? get() = errorResource?.let { L10n.text(it) }
        /**
         * A null cursor requests the first page.
         */
        var cursor: String? = null; private set; val canPrevious get() = previous.isNotEmpty()
        /**
         * The previous stack may contain null for the first page. receivedAt holds the monotonic
         * time at which the request started.
         */
        private val previous = ArrayList<String?>(); private var job: Job? = null; var receivedAt by mutableLongStateOf(0L); private set
        /**
         * Returns false when no page is loaded or when the story's remaining time, measured
         * against the page's server time, is not positive.
         */
        var expiry: Job? = null; private set; fun hasStory(person: OrbitPerson) = person.storyCount > 0 && (page?.let { orbitStoryRemaining(person.storyValidUntil, it.serverTime, receivedAt) > 0 } == true)
        /**
         * The next load starts again from the first page.
         */
        fun reset() { pause(); page = null; cursor = null; previous.clear() }
        fun load(reset: Boolean = false) {
            if (reset) { cursor = null; previous.clear() }
            // Cancelling the running load and the expiry timer leaves at most one request in
            // flight per ring.
            job?.cancel(); expiry?.cancel(); busy = true; errorResource = null
            // Cancellation is rethrown. Any other failure clears the page and sets the error. busy
            // is always cleared in finally.
            job = viewModelScope.launch { try {
                // The time is taken before the request, so the round trip counts as elapsed and
                // the remaining story time errs low.
                val started = SystemClock.elapsedRealtime(); val response = api.orbit(ring, cursor, capacity)
                receivedAt = started; page = response
                // Reload the page once its soonest story expires.
                response.items.mapNotNull { it.storyValidUntil }.minOfOrNull { orbitStoryRemaining(it, response.serverTime, receivedAt) }?.let { remaining ->
                    expiry = viewModelScope.launch { delay(remaining.coerceAtLeast(1)); page = page?.copy(); load() }
                }
            } catch (c: CancellationException) { throw c } catch (e: ApiException) { page = null; errorResource = R.string.ui_yorunge_yuklenemedi_baglantini_kontr_cc41e9; if (e.status == 401) unauthorized() } catch (_: Exception) { page = null; errorResource = R.string.ui_yorunge_yuklenemedi_baglantini_kontr_cc41e9 } finally { busy = false } }
        }
        /**
         * Ignored while busy or when the page has no next cursor. The current cursor is pushed so
         * back can return to it.
         */
        fun next() { page?.nextCursor?.let { if (!busy) { previous += cursor; cursor = it; load() } } }
        /**
         * Pops the last cursor and reloads that page.
         */
        fun back() { if (!busy && previous.isNotEmpty()) { cursor = previous.removeAt(previous.lastIndex); load() } }
        fun pause() { job?.cancel(); expiry?.cancel(); busy = false }
    }

    val following = RingState("following"); val followers = RingState("followers"); val discover = RingState("discover")
    /**
     * Sent as the page size with every ring load.
     */
    var capacity by mutableIntStateOf(6); private set
    var selected by mutableStateOf<String?>(null); private set
    var card by mutableStateOf<OrbitCard?>(null); private set; var cardReceivedAt by mutableLongStateOf(0L); private set
    var cardBusy by mutableStateOf(false); private set; private var cardErrorResource by mutableStateOf<Int?>(null)
    val cardError: String? get() = cardErrorResource?.let { L10n.text(it) }
    private var cardJob: Job? = null; private var cardExpiry: Job? = null
    var actionBusy by mutableStateOf(false); private set; private var actionJob: Job? = null
    /**
     * The rings are reset but not reloaded here.
     */
    fun configureCapacity(value: Int) { if (capacity != value) { capacity = value; following.reset(); followers.reset(); discover.reset() } }
    /**
     * The old card is cleared first, so it is not shown while the new one loads.
     */
    fun open(username: String) { selected = username; card = null; reloadCard() }
    fun reloadCard() {
        val username = selected ?: return; cardJob?.cancel(); cardExpiry?.cancel(); cardBusy = true; cardErrorResource = null
        cardJob = viewModelScope.launch { try { val started = SystemClock.elapsedRealtime(); val loaded = api.orbitCard(username)
            // The result is applied only if the same user is still selected. The expiry timer
            // clears the card and fetches it again.
            if (selected == username) { card = loaded; cardReceivedAt = started; loaded.person.storyValidUntil?.let { cardExpiry = viewModelScope.launch { delay(orbitStoryRemaining(it, loaded.serverTime, started).coerceAtLeast(1)); card = null; reloadCard() } } }
        } catch (c: CancellationException) { throw c } catch (e: ApiException) { cardErrorResource = if (e.status == 404) R.string.ui_bu_hesap_artik_kullanilamiyor_76d0f8 else R.string.ui_profil_yuklenemedi_tekrar_dene_69022f; if (e.status == 401) unauthorized() } catch (_: Exception) { cardErrorResource = R.string.ui_profil_yuklenemedi_tekrar_dene_69022f } finally { cardBusy = false } }
    }
    fun cardHasStory() = card?.let { it.person.storyCount > 0 && orbitStoryRemaining(it.person.storyValidUntil, it.serverTime, cardReceivedAt) > 0 } == true
    /**
     * Cancels the card, expiry and action jobs, then clears the selection and all card state.
     */
    fun close() { cardJob?.cancel(); cardExpiry?.cancel(); actionJob?.cancel(); selected = null; card = null; cardErrorResource = null; cardBusy = false; actionBusy = false }
    /**
     * Does nothing without a card or while an action runs. Following or a pending request means
     * unfollow. On success the card and every ring are reloaded.
     */
    fun follow() { val person = card?.person ?: return; if (actionBusy) return; actionBusy = true; actionJob = viewModelScope.launch { try { if (person.isFollowing || person.followRequested) api.unfollow(person.username) else api.follow(person.username); reloadCard(); following.load(); followers.load(); discover.load() } catch (c: CancellationException) { throw c } catch (e: ApiException) { cardErrorResource = if (e.status == 403) R.string.ui_bu_islem_icin_hesap_dogrulamasi_veya_e5c942 else R.string.ui_takip_islemi_tamamlanamadi_tekrar_de_4e4b07; if (e.status == 401) unauthorized() } catch (_: Exception) { cardErrorResource = R.string.ui_takip_islemi_tamamlanamadi_tekrar_de_4e4b07 } finally { actionBusy = false } } }
    /**
     * Requires canMessage. On success the card is closed before the conversation id is passed to
     * open.
     */
    fun message(open: (String) -> Unit) { val person = card?.person ?: return; if (!person.canMessage || actionBusy) return; actionBusy = true; actionJob = viewModelScope.launch { try { val summary = api.openConversation(person.username); selected = null; card = null; open(summary.id) } catch (c: CancellationException) { throw c } catch (e: ApiException) { cardErrorResource = if (e.status == 403) R.string.ui_bu_kisi_su_anda_mesaj_kabul_etmiyor_0afb3c else R.string.ui_sohbet_acilamadi_tekrar_dene_331888; if (e.status == 401) unauthorized() } catch (_: Exception) { cardErrorResource = R.string.ui_sohbet_acilamadi_tekrar_dene_331888 } finally { actionBusy = false } } }
    /**
     * selected is kept, so reloadCard can fetch the card again.
     */
    fun pause() { following.pause(); followers.pause(); discover.pause(); cardJob?.cancel(); cardExpiry?.cancel(); card = null }
}
