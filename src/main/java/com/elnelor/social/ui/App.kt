package com.elnelor.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import com.elnelor.social.live.BroadcastScreen
import com.elnelor.social.live.LiveListScreen
import com.elnelor.social.live.WalletScreen
import com.elnelor.social.live.WatchScreen
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.elnelor.social.R
import com.elnelor.social.call.CallLifecycleWatcher
import com.elnelor.social.call.CallOverlay
import com.elnelor.social.call.LocalCalls
import com.elnelor.social.data.Account
import com.elnelor.social.i18n.LanguageResources
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.push.NotificationPermissionOnce

/**
 * The app's root: the theme and language, then one screen per session state. Calls show over
 * whatever is on screen.
 */
@Composable
fun ElnelorApp(app: AppViewModel) {
    // Every session change recomposes the whole root and swaps the screen below.
    val session by app.session.collectAsState()
    val signedIn = session as? SessionState.SignedIn
    LanguageResources {
        // Loading, offline and signed-out screens always use OCEAN; only a signed-in account's
        // planetColor picks another palette.
        ElnelorTheme(palette = PlanetPalette.fromId(signedIn?.account?.planetColor ?: PlanetPalette.OCEAN.id)) {
            // Photos, videos and calls are provided above the session switch, so every session
            // screen and the call overlay read the same instances.
            CompositionLocalProvider(
                LocalPhotos provides app.photos,
                LocalVideos provides app.videos,
                LocalCalls provides app.calls,
            ) {
                Box(Modifier.fillMaxSize()) {
                    // Drawn first so the session screens and the call overlay paint over it.
                    UniverseBackground(Modifier.fillMaxSize())
                    when (val state = session) {
                        SessionState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            ComposableSingletonsApp.loadingIndicator()
                        }
                        // Offline holds no state of its own; each retry tap goes back to the app
                        // view model.
                        SessionState.Offline -> Offline(ElnelorAppRestoreRef(app)::invoke)
                        SessionState.SignedOut -> SignedOutGraph(app)
                        is SessionState.SignedIn -> SignedInGraph(app, state.account)
                    }
                    // Placed after the session content in the same Box, so calls draw above every
                    // session screen, sign-in included.
                    CallOverlay(app.calls)
                }
                // Outside the session switch, so it stays composed in every session state.
                CallLifecycleWatcher(app.calls)
            }
        }
    }
}

/** The server could not be reached; the stored session is kept and retried. */
@Composable
private fun Offline(onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The mark takes a quarter of the available width and height.
        ElnelorMark(Modifier.padding(8.dp).fillMaxSize(0.25f))
        ErrorText("network")
        OutlinedButton(onClick = onRetry, content = ComposableSingletonsApp.retryButtonContent)
    }
}

@Composable
private fun SignedOutGraph(app: AppViewModel) {
    // Remembered only while the signed-out graph is composed, so each return to signed-out starts
    // again at login.
    val nav = rememberNavController()
    NavHost(nav, startDestination = "login", modifier = Modifier.safeDrawingPadding()) {
        composable("login") {
            LoginScreen(
                api = app.api,
                onSignedIn = SignedOutSignedIn(app),
                onRegister = { nav.navigate("register") },
                onForgot = { nav.navigate("forgot") },
            )
        }
        composable("register") {
            RegisterScreen(app.api, onSignedIn = SignedOutSignedIn(app), onBack = PopBackStackAction(nav))
        }
        composable("forgot") {
            ForgotScreen(app.api, onBack = PopBackStackAction(nav))
        }
    }
}

/**
 * The signed-in scaffold: the tabs, the screens, and what runs while signed in (the realtime
 * connection, the notification permission prompt, openings from notifications).
 */
@Composable
private fun SignedInGraph(app: AppViewModel, account: Account) {
    // Dropped on sign-out with the rest of this graph, so each sign-in starts a new back stack at
    // home.
    val nav = rememberNavController()
    // Bumped by one on each successful post (the compose route) and read by home and profile.
    val postedRevision = remember { mutableIntStateOf(0) }
    // Shared by home, profile and both follow lists.
    val relationRevision = remember { mutableIntStateOf(0) }
    // Keyed on the messaging object, so the watcher starts once per sign-in and is cancelled when
    // this graph leaves composition.
    LaunchedEffect(app.messaging) { runMessagingWatcher(app.messaging) }
    NotificationPermissionOnce(app.push)
    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    // One SocialState per account; busy always answers false here, and stopping other media clears
    // the active video.
    val social = remember(app.api, account.username) {
        SocialState(app.api, account.username, busy = { false }, stopOtherMedia = { app.videos.activeId = null },
            post = { nav.navigate("post/$it") }, profile = { nav.navigate("profile/$it") })
    }
    // Only the messages and compose routes, and the own profile, pick their tab; every other
    // route, including other people's profiles and posts, highlights the feed tab.
    val tab = when {
        route == "messages" -> MainTab.MESSAGES
        route == "compose" -> MainTab.COMPOSE
        route == "profile/{username}" && entry?.arguments?.getString("username") == account.username -> MainTab.ME
        else -> MainTab.FEED
    }
    // Screens under this provider read social through localSocial. The transparent container keeps
    // UniverseBackground visible behind the tabs.
    CompositionLocalProvider(localSocial provides social) { Scaffold(
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        bottomBar = {
            MainBottomBar(
                selected = tab,
                onFeed = { nav.switchTab("home") },
                onMessages = { nav.switchTab("messages") },
                onAccount = { nav.switchTab("profile/${account.username}") },
                unreadConversations = app.messaging.unreadConversations,
            )
        },
    ) { padding ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(padding)) {
            // Feed, posts, comments and reports
            composable("home") {
                // Reports from the feed always use the post kind, e.g. "report/post/123".
                HomeScreen(
                    app, postedRevision, relationRevision,
                    onCompose = { nav.navigate("compose") },
                    onSearch = { nav.navigate("search") },
                    onNotifications = { nav.navigate("notifications") },
                    onOrbit = { nav.navigate("orbit") },
                    onLive = { nav.navigate("live") },
                    onAuthor = social.profile,
                    onOpenPost = social.post,
                    onReport = { nav.navigate("report/post/${it.id}") },
                )
            }
            composable("compose") {
                // The counter goes up before the pop, so home already sees the new value when it
                // shows again.
                ComposeScreen(app, onPosted = { postedRevision.intValue++; nav.popBackStack() }, onBack = PopBackStackAction(nav))
            }
            // comment is optional and nullable, so "post/7" gives a null comment; a missing postId
            // becomes an empty string.
            composable("post/{postId}?comment={comment}", listOf(navArgument("comment") { type = NavType.StringType; nullable = true })) { backStack ->
                PostScreen(
                    app, backStack.arguments?.getString("postId").orEmpty(), backStack.arguments?.getString("comment"),
                    onBack = PopBackStackAction(nav),
                    onAuthor = social.profile,
                    onReport = { kind, id -> nav.navigate("report/$kind/$id") },
                )
            }
            // kind is post, story, stream or stream_message as built by the navigate calls here;
            // id is passed on as given.
            composable("report/{kind}/{id}") { backStack ->
                ReportScreen(app, backStack.arguments?.getString("kind").orEmpty(), backStack.arguments?.getString("id").orEmpty(), onBack = PopBackStackAction(nav))
            }
            // Messaging: the conversation list and one conversation.
            composable("messages") { ConversationListScreen(app, onOpen = { nav.navigate("chat/$it") }) }
            composable("chat/{conversationId}") { backStack ->
                ChatScreen(app, backStack.arguments?.getString("conversationId").orEmpty(), onBack = PopBackStackAction(nav))
            }
            // Profiles and people
            composable("profile/{username}") { backStack ->
                val username = backStack.arguments?.getString("username").orEmpty()
                // The buttons in the trailing lambda are handed to ProfileScreen, which decides
                // where they show.
                ProfileScreen(app, account, username, nav, backStack, postedRevision, relationRevision) {
                    OutlinedButton(onClick = { nav.navigate("settings") }, content = ComposableSingletonsScreens.accountText)
                    OutlinedButton(onClick = { nav.navigate("mail") }) { Text(localizedString(R.string.ui_elnelor_mail_87ca87)) }
                    // Setting composing opens the StoryComposer drawn at the end of this graph.
                    OutlinedButton(onClick = { social.composing = true }) { Text(localizedString(R.string.ui_hik_ye_paylas_dbcc31)) }
                }
            }
            // Mail: the mailbox, from the own profile, or at a message (openMailAt) from a mail notice
            composable(
                "mail?uid={uid}&v={v}",
                arguments = listOf(navArgument("uid") { type = NavType.LongType; defaultValue = 0L }, navArgument("v") { type = NavType.LongType; defaultValue = 0L }),
            ) { backStack ->
                val args = backStack.arguments
                // Both arguments default to 0 and takeIf maps 0 or below to null:
                // "mail?uid=42&v=3" passes 42 and 3, plain "mail" passes null and null.
                MailboxScreen(app.api, args?.getLong("uid")?.takeIf { it > 0 }, args?.getLong("v")?.takeIf { it > 0 })
            }
            composable("profile/edit") { EditProfileScreen(app, account, onBack = PopBackStackAction(nav)) }
            composable("followers/{username}") { backStack ->
                FollowListScreen(app, account, backStack.arguments?.getString("username").orEmpty(), followers = true, nav, relationRevision)
            }
            composable("following/{username}") { backStack ->
                FollowListScreen(app, account, backStack.arguments?.getString("username").orEmpty(), followers = false, nav, relationRevision)
            }
            composable("search") { SearchScreen(app, onBack = PopBackStackAction(nav), onOpenProfile = { nav.navigate("profile/$it") }) }
            // Notifications: the list behind the bell.
            composable("notifications") {
                // onOpen navigates to whatever route string the notification gives, unchanged.
                NotificationsScreen(app, onBack = PopBackStackAction(nav), onOpenProfile = { nav.navigate("profile/$it") }, onOpen = { nav.navigate(it) })
            }
            // Settings: the account page and its sub-pages (ui/Settings.kt)
            settingsGraph(app, nav)
            // Orbit: the social orbit behind the home header's orbit button.
            composable("orbit") {
                OrbitScreen(app, account, onBack = PopBackStackAction(nav), onOpenChat = { nav.navigate("chat/$it") })
            }
            // Live: the live list behind the home header's live button, and the wallet from the account settings.
            composable("live") { LiveListScreen(app, onBack = { nav.popBackStack() }, onOpen = { nav.navigate("watch/$it") }, onGoLive = { nav.navigate("broadcast") }) }
            composable("watch/{streamId}") { backStack ->
                val streamId = backStack.arguments?.getString("streamId").orEmpty()
                // A null message reports the whole stream, a non-null one reports that chat
                // message.
                WatchScreen(app, account.username, streamId, onBack = { nav.popBackStack() }) { message -> nav.reportStream(streamId, message) }
            }
            composable("wallet") { WalletScreen(app, onBack = { nav.popBackStack() }) }
            composable("broadcast") {
                BroadcastScreen(app, account.username, onBack = { nav.popBackStack() }) { streamId, message -> nav.reportStream(streamId, message) }
            }
        }
        // Notifications: the unread badge's refreshes and openings from a notification or a link.
        NotificationWatchers(app, nav)
    }
    // Messaging: the share dialog over the signed-in screens.
    social.share?.let { ShareDialog(social, it) }
    // Stories: the reader and the composer over the signed-in screens.
    StoryReader(app, social) { nav.navigate("report/story/$it") }
    // Composed only while composing is true, set by the profile button above.
    if (social.composing) StoryComposer(app, social)
    }
}

/** The report screen for a stream, or for one of its chat messages. */
private fun NavHostController.reportStream(streamId: String, message: String?) =
    navigate(if (message == null) "report/stream/$streamId" else "report/stream_message/$streamId:$message")

/** Tabs keep one entry each: going to a tab drops what was opened above the start screen. */
private fun NavHostController.switchTab(route: String) = navigate(route) {
    // Not inclusive, so home stays at the bottom: home → post/1 → profile/x becomes home →
    // messages after tapping Messages.
    popUpTo("home")
    // Tapping the tab already on top does not push a second copy.
    launchSingleTop = true
}

/** The bottom bar: feed, messages and the own profile. */
@Composable
fun MainBottomBar(selected: MainTab, onFeed: () -> Unit, onMessages: () -> Unit, onAccount: () -> Unit, unreadConversations: Long = 0L) {
    NavigationBar {
        // Selected for FEED or DISCOVER, but the filled icon shows only for FEED.
        NavigationBarItem(
            selected = selected == MainTab.FEED || selected == MainTab.DISCOVER,
            onClick = onFeed,
            icon = { Icon(if (selected == MainTab.FEED) AppIcons.HomeFilled else AppIcons.Home, null) },
            label = { Text(localizedString(R.string.nav_feed)) },
        )
        NavigationBarItem(
            selected = selected == MainTab.MESSAGES,
            onClick = onMessages,
            icon = { MessagesTabIcon(unreadConversations) },
            label = { Text(localizedString(R.string.messages_title)) },
        )
        NavigationBarItem(
            selected = selected == MainTab.ME,
            onClick = onAccount,
            icon = { Icon(if (selected == MainTab.ME) AppIcons.PersonFilled else AppIcons.Person, null) },
            label = { Text(localizedString(R.string.nav_me)) },
        )
    }
}
