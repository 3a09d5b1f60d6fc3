package com.elnelor.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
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
    val session by app.session.collectAsState()
    val signedIn = session as? SessionState.SignedIn
    LanguageResources {
        ElnelorTheme(palette = PlanetPalette.fromId(signedIn?.account?.planetColor ?: PlanetPalette.OCEAN.id)) {
            CompositionLocalProvider(
                LocalPhotos provides app.photos,
                LocalVideos provides app.videos,
                LocalCalls provides app.calls,
                // Messaging: a plain SocialState for the share dialog while no screen provides a fuller one.
                localSocial provides remember(app, signedIn?.account?.username) { signedIn?.let { SocialState(app.api, it.account.username, { false }, {}, {}, {}) } },
            ) {
                Box(Modifier.fillMaxSize()) {
                    UniverseBackground(Modifier.fillMaxSize())
                    when (val state = session) {
                        SessionState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            ComposableSingletonsApp.loadingIndicator()
                        }
                        SessionState.Offline -> Offline(ElnelorAppRestoreRef(app)::invoke)
                        SessionState.SignedOut -> SignedOutGraph(app)
                        is SessionState.SignedIn -> SignedInGraph(app, state.account)
                    }
                    CallOverlay(app.calls)
                }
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
        ElnelorMark(Modifier.padding(8.dp).fillMaxSize(0.25f))
        ErrorText("network")
        OutlinedButton(onClick = onRetry, content = ComposableSingletonsApp.retryButtonContent)
    }
}

@Composable
private fun SignedOutGraph(app: AppViewModel) {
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
            RegisterScreen(app.api, onSignedIn = SignedOutSignedInB(app), onBack = SignedOutPopBack(nav))
        }
        composable("forgot") {
            ForgotScreen(app.api, onBack = SignedOutPopBackB(nav))
        }
    }
}

/**
 * The signed-in scaffold: the tabs, the screens, and what runs while signed in (the realtime
 * connection, the notification permission prompt, openings from notifications).
 */
@Composable
private fun SignedInGraph(app: AppViewModel, account: Account) {
    val nav = rememberNavController()
    LaunchedEffect(app.messaging) { runMessagingWatcher(app.messaging) }
    NotificationPermissionOnce(app.push)
    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    val tab = when {
        route == "messages" -> MainTab.MESSAGES
        route == "profile/{username}" && entry?.arguments?.getString("username") == account.username -> MainTab.ME
        else -> MainTab.FEED
    }
    Scaffold(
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
            composable("home") { HomeHeader() }
            // Messaging: the conversation list and one conversation.
            composable("messages") { ConversationListScreen(app, onOpen = { nav.navigate("chat/$it") }) }
            composable("chat/{conversationId}") { backStack ->
                ChatScreen(app, backStack.arguments?.getString("conversationId").orEmpty(), onBack = PopBackStackAction2(nav))
            }
            composable("profile/{username}") { backStack ->
                val username = backStack.arguments?.getString("username").orEmpty()
                ProfileScreen(app, account, username)
            }
        }
    }
    // Messaging: the share dialog over the signed-in screens.
    localSocial.current?.let { social -> social.share?.let { ShareDialog(social, it) } }
}

/** Tabs keep one entry each: going to a tab drops what was opened above the start screen. */
private fun NavHostController.switchTab(route: String) = navigate(route) {
    popUpTo("home")
    launchSingleTop = true
}

@Composable
private fun HomeHeader() {
    Box(Modifier.fillMaxSize().padding(16.dp)) {
        `ComposableSingletons$ScreensKt`.`lambda$-1289217068`()
    }
}

/** The profile screen; for the own account it offers signing out. */
@Composable
private fun ProfileScreen(app: AppViewModel, account: Account, username: String) {
    val own = username == account.username
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (own) {
            Text(account.displayName, style = androidx.compose.material3.MaterialTheme.typography.headlineMedium, color = navy)
        }
        Text("@$username", color = inkSoft)
        if (own) {
            val logout = remember(app) { LogoutRef(app) }
            OutlinedButton(onClick = { logout() }, content = `ComposableSingletons$ScreensKt`.`lambda$-1962862611`)
        }
    }
}

/** The bottom bar: feed, messages and the own profile. */
@Composable
fun MainBottomBar(selected: MainTab, onFeed: () -> Unit, onMessages: () -> Unit, onAccount: () -> Unit, unreadConversations: Long = 0L) {
    NavigationBar {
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
