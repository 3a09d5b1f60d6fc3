package com.elnelor.social.ui

import android.content.Context
import android.content.IntentFilter
import android.os.PowerManager
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnelor.social.R
import com.elnelor.social.data.Account
import com.elnelor.social.data.OrbitPerson
import com.elnelor.social.i18n.localizedString
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The social orbit: the people the account follows on the inner ring, its followers on the outer
 * ring, and people to discover (in discovery, or while the account follows nobody). A tap opens a
 * person's card with follow, message and stories. The rings turn unless the user paused them,
 * power saving or reduced motion is on, touch exploration is running or the screen is not resumed.
 */
@Composable
fun OrbitScreen(app: AppViewModel, account: Account, onBack: () -> Unit, onOpenChat: (String) -> Unit) {
    // The factory runs only when this owner has no OrbitViewModel yet, so a later recomposition
    // reuses the existing one along with its rings, selection and card.
    val vm = viewModel { OrbitViewModel(app.api, SignedOutAction(app)) }
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val social = localSocial.current
    val explore = remember { mutableStateOf(false) }
    val showInner = remember { mutableStateOf(true) }
    // Discovery takes the outer ring's place.
    val showOuter = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val resumed = remember { mutableStateOf(false) }
    val touchExploring = remember { mutableStateOf(false) }
    var userPaused by remember { mutableStateOf(false) }
    val reducedMotion = rememberReducedMotion()

    // Keyed on context and lifecycle: if either changes, the receiver and observer are removed and
    // registered again, so neither is left attached to an old one.
    DisposableEffect(context, lifecycle) {
        val battery = BatteryPowerReceiver(saving)
        ContextCompat.registerReceiver(context, battery, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Called once at the start, with no intent, so saving has a value before the first
        // broadcast arrives.
        battery.onReceive(context, null)
        // Power saving may have changed while the screen was in the background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) battery.onReceive(context, null) }
        lifecycle.addObserver(observer)
        PowerReceiverDisposable(lifecycle, observer, context, battery)
    }
    DisposableEffect(lifecycle) {
        // ON_PAUSE targets STARTED, so resumed turns false there; addObserver replays events up to
        // the current state, which sets the first value.
        val observer = LifecycleEventObserver { _, event -> resumed.value = event.targetState.isAtLeast(Lifecycle.State.RESUMED) }
        lifecycle.addObserver(observer)
        OrbitStageDisposable(lifecycle, observer)
    }
    DisposableEffect(context) {
        // With no accessibility manager, touchExploring stays false and no listener is added.
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        touchExploring.value = manager?.isTouchExplorationEnabled == true
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { touchExploring.value = it }
        manager?.addTouchExplorationStateChangeListener(listener)
        OrbitTouchExplorationDisposable(manager, listener)
    }
    // The rings turn only while all five conditions hold; any one of them stops them.
    val moving = !userPaused && !saving.value && !reducedMotion && resumed.value && !touchExploring.value
    var angle by remember { mutableFloatStateOf(0f) }
    // When moving turns false, this coroutine is cancelled and angle keeps its value, so the rings
    // resume from where they stopped.
    LaunchedEffect(moving) {
        if (!moving) return@LaunchedEffect
        // The first frame only records a timestamp, so the first step is measured from a real
        // frame rather than from zero.
        var last = withInfiniteAnimationFrameMillis { it }
        // 0.006 degrees per millisecond is 6 degrees a second, one full turn a minute; a 16 ms
        // frame adds 0.096 degrees.
        while (true) withInfiniteAnimationFrameMillis { now -> angle = (angle + (now - last) * 0.006f) % 360f; last = now }
    }
    // Runs again when discovery is toggled or the following page changes, for example when it
    // turns out to be empty.
    LaunchedEffect(explore.value, vm.following.page) { loadDiscoverIfNeeded(vm, explore) }
    LaunchedEffect(social?.revision) { refreshOrbitOnRevision(social, vm) }
    // As the home strip does, the rings reload when the story reader closes: a story seen there is no longer unseen.
    var readerOpened by remember { mutableStateOf(false) }
    // The key is a Boolean, so this runs only when the reader opens or closes; rings reload only
    // on a close that follows an open.
    LaunchedEffect(social?.story != null) { if (social?.story != null) readerOpened = true else if (readerOpened) { vm.following.load(); vm.followers.load() } }

    Box(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val fontScale = LocalDensity.current.fontScale
            val width = maxWidth
            // Recomputed only when the width or font scale changes; a new capacity restarts the
            // collection below.
            val layout = remember(width, fontScale) { orbitLayout(width.value, fontScale) }
            LaunchedEffect(vm, layout.capacity, lifecycle) { collectOrbit(vm, layout.capacity, lifecycle, showInner, showOuter, explore) }
            // With no followings the inner ring shows people to discover.
            val emptyOrbit = vm.following.page?.total == 0L
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(AppIcons.Back, localizedString(R.string.back)) }
                    Text(localizedString(R.string.ui_sosyal_yorunge_7ce96a), style = MaterialTheme.typography.titleLarge, color = navy)
                }
                Row(Modifier.padding(horizontal = 8.dp)) {
                    TextButton(onClick = { explore.value = false; showOuter.value = true }) { orbitMyOrbitTitle() }
                    TextButton(onClick = { explore.value = true; showOuter.value = false }) { orbitDiscoveryOrbitTitle() }
                }
                Box(Modifier.width(width).height(layout.height.dp)) {
                    Box(Modifier.align(Alignment.Center)) { UserAvatar(null, account.displayName, layout.ownerSize.dp) }
                    if (showInner.value) {
                        // In discovery the discover ring already takes the outer place, so the
                        // inner ring keeps the followings there.
                        if (emptyOrbit && !explore.value) {
                            OrbitRing(vm.discover, R.string.ui_kesfedebilecegin_kisiler_c65e20, layout.innerX, layout.innerY, { angle }, OrbitOpenRef(vm)::invoke, OrbitHasStoryRef(vm.discover)::invoke)
                        } else {
                            OrbitRing(vm.following, R.string.following_title, layout.innerX, layout.innerY, { angle }, OrbitOpenRef(vm)::invoke, OrbitHasStoryRef(vm.following)::invoke)
                        }
                    }
                    if (showOuter.value) {
                        // The negated angle turns the outer ring the opposite way to the inner
                        // one.
                        OrbitRing(vm.followers, R.string.followers_title, layout.outerX, layout.outerY, { -angle }, OrbitOpenRef(vm)::invoke, OrbitHasStoryRef(vm.followers)::invoke)
                    } else {
                        OrbitRing(vm.discover, R.string.ui_kesfedebilecegin_kisiler_c65e20, layout.outerX, layout.outerY, { -angle }, OrbitOpenRef(vm)::invoke, OrbitHasStoryRef(vm.discover)::invoke)
                    }
                }
                Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { userPaused = !userPaused }) {
                        // The label follows moving, not userPaused, so it reads paused whenever
                        // any other condition stops the rings.
                        Text(localizedString(if (moving) R.string.ui_yorungeler_hareketli_f1780e else R.string.ui_yorungeler_duraklatildi_30f0da))
                    }
                    TextButton(
                        onClick = {
                            vm.following.load(); if (showOuter.value) vm.followers.load()
                            if (explore.value || emptyOrbit) vm.discover.load()
                        },
                        content = orbitRefreshButtonContent,
                    )
                }
                RingPager(vm.following, R.string.following_title)
                if (showOuter.value) RingPager(vm.followers, R.string.followers_title)
                if (explore.value || emptyOrbit) RingPager(vm.discover, R.string.ui_kesfedebilecegin_kisiler_c65e20)
            }
        }
        if (vm.selected != null) {
            OrbitPersonCard(vm, social, onOpenChat, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** The home header's way into the orbit, left of the bell. */
@Composable
fun OrbitEntryButton(onClick: () -> Unit) {
    val label = localizedString(R.string.ui_sosyal_yorungemi_ac_e49bdb)
    IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = label }) { Icon(AppIcons.Compass, null) }
}

/**
 * One ring: its people spread evenly over an ellipse of radii [rx] and [ry], turned by [angle]
 * degrees; the angle is read when placing, so turning moves the nodes without recomposing them.
 */
@Composable
private fun OrbitRing(
    ring: OrbitViewModel.RingState,
    title: Int,
    rx: Float,
    ry: Float,
    angle: () -> Float,
    onOpen: (String) -> Unit,
    hasStory: (OrbitPerson) -> Boolean,
) {
    val label = localizedString(title)
    val items = ring.page?.items.orEmpty()
    Box(Modifier.fillMaxSize().semantics { contentDescription = label }, contentAlignment = Alignment.Center) {
        items.forEachIndexed { index, person ->
            OrbitNode(person, hasStory(person), onOpen, Modifier.offset {
                // Index 0 starts at the top because of the minus π/2. With 4 people at angle 0:
                // index 0 is at the top, 1 at the right, 2 at the bottom and 3 at the left.
                // items.size is never zero inside forEachIndexed.
                val theta = (angle() / 180f * PI.toFloat()) + 2f * PI.toFloat() * index / items.size - PI.toFloat() / 2f
                // The offset is measured from the centre of the box, with the ellipse radii in dp
                // converted to pixels.
                IntOffset((rx * cos(theta)).dp.roundToPx(), (ry * sin(theta)).dp.roundToPx())
            })
        }
    }
}

@Composable
private fun OrbitNode(person: OrbitPerson, story: Boolean, onOpen: (String) -> Unit, modifier: Modifier) {
    // The bright ring needs both a story reported by the ring and an unseen flag on the person.
    val unseen = story && person.storyUnseen
    val state = localizedString(R.string.ui_izlenmemis_hik_ye_141df5)
    Column(
        modifier.width(66.dp).clickable { onOpen(person.username) }.semantics { if (unseen) stateDescription = state },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both branches pad by 3 dp, so the avatar keeps the same place with or without a border.
        Box(if (story) Modifier.border(if (unseen) BorderStroke(3.dp, BrandCyan) else BorderStroke(2.dp, blue), CircleShape).padding(3.dp) else Modifier.padding(3.dp)) {
            UserAvatar(person.avatarId, person.displayName, 36.dp)
        }
        Text(person.displayName, fontSize = 11.sp, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A ring's count, its error with a retry, and paging through what does not fit on the ring. */
@Composable
private fun RingPager(ring: OrbitViewModel.RingState, title: Int) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // The total is appended only once a page has loaded.
        Text(localizedString(title) + (ring.page?.let { " · ${it.total}" } ?: ""), color = inkSoft)
        ring.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
            OutlinedButton(onClick = { ring.load() }, content = orbitRetryButtonContent)
        }
        if (ring.canPrevious || ring.page?.nextCursor != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (ring.canPrevious) TextButton(onClick = ring::back, content = orbitPreviousPageButtonContent)
                if (ring.page?.nextCursor != null) TextButton(onClick = ring::next, content = orbitNextPageButtonContent)
            }
        }
    }
}

/** The card of the selected person: follow, message, stories and close; a failed load offers a retry. */
@Composable
private fun OrbitPersonCard(vm: OrbitViewModel, social: SocialState?, onOpenChat: (String) -> Unit, modifier: Modifier) {
    Surface(modifier.fillMaxWidth().padding(8.dp), shape = MaterialTheme.shapes.large, tonalElevation = 6.dp, shadowElevation = 6.dp) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val person = vm.card?.person
            // The loading text shows only while no person is known yet.
            if (person != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    UserAvatar(person.avatarId, person.displayName, 48.dp)
                    Column {
                        Text(person.displayName, color = navy, style = MaterialTheme.typography.titleMedium)
                        Text("@${person.username}", color = inkSoft)
                        if (person.followsViewer) {
                            Text(localizedString(if (person.isFollowing) R.string.ui_karsilikli_takip_10fa8f else R.string.follows_you), color = inkSoft, fontSize = 12.sp)
                        }
                    }
                }
            } else if (vm.cardBusy) {
                Text(localizedString(R.string.ui_profil_yukleniyor_be4e78), color = inkSoft)
            }
            vm.cardError?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error)
                // Retry is offered only when the card itself failed to load; an error shown beside
                // a loaded person has no retry.
                if (person == null) OutlinedButton(onClick = orbitReloadCardAction(vm), content = orbitRetryButtonContent)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (person != null) {
                    val follow = orbitFollowAction(vm)
                    // isFollowing is checked before followRequested, and all three buttons share
                    // the same follow action.
                    when {
                        person.isFollowing -> OutlinedButton(onClick = follow, enabled = !vm.actionBusy) { Text(localizedString(R.string.follow_undo)) }
                        person.followRequested -> OutlinedButton(onClick = follow, enabled = !vm.actionBusy) { Text(localizedString(R.string.follow_cancel_request)) }
                        else -> Button(onClick = follow, enabled = !vm.actionBusy, content = orbitFollowButtonContent)
                    }
                    if (person.canMessage) OutlinedButton(onClick = { vm.message(onOpenChat) }, enabled = !vm.actionBusy, content = orbitSendButtonContent)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Stories are offered only when social state is available to open the reader.
                if (person != null && social != null && vm.cardHasStory()) {
                    TextButton(onClick = { social.open(person.username) }) { Text(localizedString(R.string.ui_hik_yeleri_gor_d0a4e6)) }
                }
                TextButton(onClick = orbitCloseAction(vm), content = orbitCloseButtonContent)
            }
        }
    }
}
