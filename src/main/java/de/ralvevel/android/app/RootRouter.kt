/*
 * Draws the whole app from one RalveVelUiState: RootRouter picks a full-screen composable by
 * state.route and places the update and push-permission dialogs after it, so they can cover any
 * route. Only the Authenticated route enters AuthenticatedShell, which keeps the selected tab, a
 * pending ShellAction and a session to open in saveable state of its own. A shell action goes from
 * the top bar through runAction into selectedTab and pendingAction. The target tab's screen then
 * reads pendingAction and resets it to None through its handled callback. Changes to the UI state
 * go back up only through the passed callbacks; nothing here writes to RalveVelUiState.
 */
package de.ralvevel.android.app

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.PermanentDrawerSheet
import androidx.compose.material3.PermanentNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.service.ThemePreference
import de.ralvevel.android.features.auth.PublicLandingScreen
import de.ralvevel.android.features.dashboard.DashboardScreen
import de.ralvevel.android.features.games.GamesScreen
import de.ralvevel.android.features.more.MoreDestination
import de.ralvevel.android.features.more.MoreScreen
import de.ralvevel.android.features.players.PlayersInitialAction
import de.ralvevel.android.features.players.PlayersScreen
import de.ralvevel.android.features.sessions.SessionsScreen

/**
 * One screen per RootRoute, with the update and push dialogs over whichever route is shown. The
 * callbacks are AppState's methods; the game, session and player tabs load their own data.
 */
@Composable
fun RootRouter(
    state: RalveVelUiState,
    onLogin: (email: String, password: String) -> Unit,
    onForgotPassword: (email: String) -> Unit,
    onRegister: (firstName: String, lastName: String, nickname: String, email: String, password: String, confirmPassword: String) -> Unit,
    onResendVerification: (email: String) -> Unit,
    onCompleteEmailChange: (newEmail: String, confirmEmail: String) -> Unit,
    onLogout: () -> Unit,
    onSetThemePreference: (ThemePreference) -> Unit,
    onSetAssistanceMode: (Boolean) -> Unit,
    onLoginWithPasskey: (context: Context, email: String) -> Unit,
    onVerifyTwoFactor: (code: String) -> Unit,
    onCheckSession: () -> Unit,
    onClearPublicMessage: () -> Unit,
    onDismissAvailableUpdate: () -> Unit,
    onPostponePushPermissionOffer: () -> Unit,
    onCompletePushPermissionOffer: (granted: Boolean) -> Unit,
    onDismissEmailChange: () -> Unit,
    onUnlockLocally: () -> Unit,
    onDismissSessionDeepLink: () -> Unit,
    onRegisterPasskey: (context: Context) -> Unit,
    onUpdateProfile: (firstName: String, lastName: String, nickname: String, birthdate: String?, playfulReferenceNames: Boolean) -> Unit,
    onUploadProfileAvatar: (Uri) -> Unit,
) {
    // Each route gets only the slices of state and the callbacks its screen needs. errorMessage
    // and isLoading are shared fields, so what they mean depends on which route is showing.
    when (state.route) {
        RootRoute.CheckingSession -> CheckingSessionScreen()
        // A null errorMessage is passed through as it is; ConnectionErrorScreen falls back to its
        // own generic text.
        RootRoute.ConnectionError -> ConnectionErrorScreen(
            errorMessage = state.errorMessage,
            onCheckAgain = onCheckSession,
        )
        RootRoute.PublicLanding -> PublicLandingScreen(
            isLoading = state.isLoading,
            errorMessage = state.errorMessage,
            message = state.message,
            registerSucceeded = state.registerSucceeded,
            onLogin = onLogin,
            onLoginWithPasskey = onLoginWithPasskey,
            onRegister = onRegister,
            onForgotPassword = onForgotPassword,
            onResendVerification = onResendVerification,
            onClearMessage = onClearPublicMessage,
        )
        RootRoute.TwoFactor -> TwoFactorScreen(
            isLoading = state.isLoading,
            errorMessage = state.errorMessage,
            onVerify = onVerifyTwoFactor,
        )
        // The lock screen takes no state at all; whether it shows is decided only by state.route.
        RootRoute.BiometricLock -> BiometricLockScreen(onUnlock = onUnlockLocally)
        RootRoute.EmailChangeConfirm -> EmailChangeConfirmScreen(
            isLoading = state.isLoading,
            errorMessage = state.errorMessage,
            onConfirm = onCompleteEmailChange,
            onDismiss = onDismissEmailChange,
        )
        // The shell gets the whole state, because it reads sessionId, errorMessage and message
        // itself and hands the state on to MoreScreen.
        RootRoute.Authenticated -> AuthenticatedShell(
            state = state,
            onLogout = onLogout,
            onSetThemePreference = onSetThemePreference,
            onSetAssistanceMode = onSetAssistanceMode,
            onDismissSessionDeepLink = onDismissSessionDeepLink,
            onRegisterPasskey = onRegisterPasskey,
            onUpdateProfile = onUpdateProfile,
            onUploadProfileAvatar = onUploadProfileAvatar,
        )
    }

    // A required update has no "later": its dialog cannot be dismissed.
    state.availableUpdate?.let {
        // Composition locals are read here, in composable scope, because the onClick lambda below
        // runs outside composition. The confirm button opens the store listing built from this
        // app's own package name.
        val uriHandler = LocalUriHandler.current
        val packageName = LocalContext.current.packageName
        // The guard in onDismissRequest matters as much as the missing dismiss button: without it,
        // a back press or a tap outside would clear a required update. The dialog stays for as
        // long as availableUpdate is non-null.
        AlertDialog(
            onDismissRequest = { if (!state.availableUpdateIsRequired) onDismissAvailableUpdate() },
            title = ComposableSingletons.updateAvailableTitle,
            confirmButton = {
                Button(
                    onClick = { uriHandler.openUri("https://play.google.com/store/apps/details?id=$packageName") },
                    content = ComposableSingletons.updateButtonText,
                )
            },
            dismissButton = if (state.availableUpdateIsRequired) {
                // A null slot leaves the dialog with no second button, so the store button is the
                // only way on.
                null
            } else {
                { TextButton(onClick = onDismissAvailableUpdate, content = ComposableSingletons.updateLaterButtonText) }
            },
        )
    }

    // The system dialog answers the offer; a denial is stored like a grant, so neither asks again.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onCompletePushPermissionOffer(granted)
    }
    // Backing out or tapping outside only postpones the offer, the same as the later button; only
    // an answer from the system dialog completes it.
    if (state.showPushOffer) {
        AlertDialog(
            onDismissRequest = onPostponePushPermissionOffer,
            title = ComposableSingletons.pushPermissionTitle,
            text = ComposableSingletons.pushPermissionMessage,
            confirmButton = {
                Button(
                    onClick = { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) },
                    content = ComposableSingletons.enablePushButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = onPostponePushPermissionOffer, content = ComposableSingletons.pushLaterButtonText)
            },
        )
    }
}

/**
 * None stands for no action; private, so only this file can use it.
 */
private enum class ShellAction {
    /**
     * None is the resting value of pendingAction, and every tab's handled callback resets to it.
     * This makes a stored action take effect only once.
     */
    None,
    StartNight,
    AddPlayer,
    RequestFriend,
    OpenProfile,
}

/**
 * The get: target puts StringRes on the getter, marking labelRes as a string resource ID.
 */
private data class TabSpec(
    @get:StringRes val labelRes: Int,
    val icon: ImageVector,
)

/**
 * Declaration order is the order of the items in the bar, the rail and the drawer, since all three
 * iterate entries. Dashboard is also the tab the shell starts on.
 */
private enum class ShellTab(val spec: TabSpec) {
    Dashboard(TabSpec(R.string.nav_dashboard, Icons.Outlined.Dashboard)),
    Sessions(TabSpec(R.string.nav_sessions, Icons.Outlined.Event)),
    Games(TabSpec(R.string.nav_games, Icons.Outlined.Casino)),
    Players(TabSpec(R.string.nav_players, Icons.Outlined.Groups)),
    More(TabSpec(R.string.nav_more, Icons.Outlined.MoreHoriz)),
}

/**
 * The tab that carries out the action; None opens nothing.
 */
private fun ShellAction.targetTab(): ShellTab? = when (this) {
    ShellAction.None -> null
    ShellAction.StartNight -> ShellTab.Sessions
    // Both player actions lead to the same tab; PlayersScreen tells them apart through the
    // PlayersInitialAction the shell maps them to.
    ShellAction.AddPlayer, ShellAction.RequestFriend -> ShellTab.Players
    ShellAction.OpenProfile -> ShellTab.More
}

/**
 * The signed-in shell: a navigation bar, rail or drawer by window width, the shell actions and the profile action in
 * the top bar, and the selected tab's content. A ShellAction switches to its tab and waits there
 * until the tab has taken it; a session deep link opens the Sessions tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthenticatedShell(
    state: RalveVelUiState,
    onLogout: () -> Unit,
    onSetThemePreference: (ThemePreference) -> Unit,
    onSetAssistanceMode: (Boolean) -> Unit,
    onDismissSessionDeepLink: () -> Unit,
    onRegisterPasskey: (Context) -> Unit,
    onUpdateProfile: (String, String, String, String?, Boolean) -> Unit,
    onUploadProfileAvatar: (Uri) -> Unit,
) {
    // rememberSaveable can keep enum values and Int? in a Bundle, so the tab, the pending action
    // and the session to open survive rotation and recreation.
    var selectedTab by rememberSaveable { mutableStateOf(ShellTab.Dashboard) }
    // An action stays pending after runAction until its target tab calls its handled callback.
    // Switching to another tab before that leaves it pending.
    var pendingAction by rememberSaveable { mutableStateOf(ShellAction.None) }
    // A session that another tab asked the Sessions tab to open.
    var openSessionId by rememberSaveable { mutableStateOf<Int?>(null) }
    // The tab switch and the action are written in the same click, so the next composition shows
    // the target tab with the action already set. Example: AddPlayer sets selectedTab to Players
    // and pendingAction to AddPlayer, which PlayersScreen receives as
    // PlayersInitialAction.NewPlayer. None keeps the current tab and clears any pending action.
    val runAction: (ShellAction) -> Unit = { action ->
        action.targetTab()?.let { selectedTab = it }
        pendingAction = action
    }
    // Keyed on sessionId, so it runs only when a deep-linked id arrives or changes, not on every
    // recomposition. A null id never moves the user away from the current tab.
    LaunchedEffect(state.sessionId) {
        if (state.sessionId != null) selectedTab = ShellTab.Sessions
    }
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on both texts, so a new text restarts the effect and cancels a snackbar still showing.
    // errorMessage wins when both are set. The same text set twice in a row is not shown again,
    // because the keys do not change.
    LaunchedEffect(state.errorMessage, state.message) {
        (state.errorMessage ?: state.message)?.let { snackbarHostState.showSnackbar(it) }
    }

    // maxWidth is the width actually given to the shell, which can differ from the screen width,
    // for example in split screen.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Breakpoints at 600 and 840 dp. Example: a width of 700 dp is not below 600 but is below
        // 840, so it gets the rail; exactly 840 dp gets the permanent drawer.
        val mode = when {
            maxWidth < 600.dp -> ShellNavigationMode.CompactBar
            maxWidth < 840.dp -> ShellNavigationMode.MediumRail
            else -> ShellNavigationMode.ExpandedDrawer
        }
        // The page is built once as a lambda so that the same Scaffold can be either the drawer's
        // content or shown on its own. The bar and the rail inside it check mode themselves, so
        // only one navigation form is visible at a time.
        val page: @Composable () -> Unit = {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text(stringResource(selectedTab.spec.labelRes)) },
                        actions = {
                            var actionsOpen by remember { mutableStateOf(false) }
                            IconButton(onClick = { actionsOpen = true }) {
                                Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.a11y_shell_actions))
                            }
                            DropdownMenu(expanded = actionsOpen, onDismissRequest = { actionsOpen = false }) {
                                // mapOf keeps insertion order, so the menu always lists start
                                // night, add player and request friend in that order. OpenProfile
                                // is left out because it has its own icon button. Each item closes
                                // the menu before it runs the action.
                                mapOf(
                                    ShellAction.StartNight to R.string.shell_start_night,
                                    ShellAction.AddPlayer to R.string.shell_add_player,
                                    ShellAction.RequestFriend to R.string.shell_request_friend,
                                ).forEach { (action, label) ->
                                    DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = {
                                        actionsOpen = false
                                        runAction(action)
                                    })
                                }
                            }
                            IconButton(onClick = { runAction(ShellAction.OpenProfile) }, content = ComposableSingletons.profileIcon)
                        },
                    )
                },
                bottomBar = {
                    if (mode == ShellNavigationMode.CompactBar) {
                        NavigationBar {
                            ShellTab.entries.forEach { tab ->
                                NavigationBarItem(
                                    selected = tab == selectedTab,
                                    onClick = { selectedTab = tab },
                                    icon = { Icon(tab.spec.icon, contentDescription = null) },
                                    label = { Text(stringResource(tab.spec.labelRes)) },
                                )
                            }
                        }
                    }
                },
                snackbarHost = { SnackbarHost(snackbarHostState) },
            ) { padding ->
                Row(modifier = Modifier.fillMaxSize().padding(padding)) {
                    // The rail sits in the Row beside the content, inside the Scaffold's padding;
                    // it appears only in the medium mode.
                    if (mode == ShellNavigationMode.MediumRail) {
                        NavigationRail {
                            ShellTab.entries.forEach { tab ->
                                NavigationRailItem(
                                    selected = tab == selectedTab,
                                    onClick = { selectedTab = tab },
                                    icon = { Icon(tab.spec.icon, contentDescription = null) },
                                    label = { Text(stringResource(tab.spec.labelRes)) },
                                )
                            }
                        }
                    }
                    // weight(1f) gives the tab content whatever width the rail leaves, or the full
                    // row when there is no rail.
                    Column(modifier = Modifier.weight(1f).fillMaxSize()) {
                        // Each tab's screen takes pendingAction (and Sessions the deep-linked
                        // session id) and resets it once handled.
                        when (selectedTab) {
                            // Dashboard takes no pending action, so no shell action ever targets
                            // it.
                            ShellTab.Dashboard -> DashboardScreen()
                            // Each tab remembers its own AppSettings per context, so recomposition
                            // reuses one instance while the context stays the same. A deep-linked
                            // id wins over one set from Players. onSessionOpened clears both, and
                            // it calls onDismissSessionDeepLink only when a deep link was the
                            // source.
                            ShellTab.Sessions -> SessionsScreen(
                                settings = LocalContext.current.let { context -> remember(context) { AppSettings(context) } },
                                startNight = pendingAction == ShellAction.StartNight,
                                onStartNightHandled = { pendingAction = ShellAction.None },
                                openSessionId = state.sessionId ?: openSessionId,
                                onSessionOpened = {
                                    if (state.sessionId != null) onDismissSessionDeepLink()
                                    openSessionId = null
                                },
                            )
                            // Games takes no pending action, only its settings.
                            ShellTab.Games -> GamesScreen(settings = LocalContext.current.let { context -> remember(context) { AppSettings(context) } })
                            // Actions meant for other tabs map to null, so Players never acts on
                            // StartNight or OpenProfile. onOpenSession hands the id over through
                            // openSessionId and switches to Sessions, which opens it the same way
                            // as a deep link.
                            ShellTab.Players -> PlayersScreen(
                                appSettings = LocalContext.current.let { context -> remember(context) { AppSettings(context) } },
                                initialAction = when (pendingAction) {
                                    ShellAction.AddPlayer -> PlayersInitialAction.NewPlayer
                                    ShellAction.RequestFriend -> PlayersInitialAction.FriendRequest
                                    else -> null
                                },
                                onInitialActionHandled = { pendingAction = ShellAction.None },
                                onOpenSession = { sessionId ->
                                    openSessionId = sessionId
                                    selectedTab = ShellTab.Sessions
                                },
                            )
                            // Profile opens only while OpenProfile is pending. Once
                            // onInitialDestinationHandled resets pendingAction, later visits to
                            // More start at the Overview.
                            ShellTab.More -> MoreScreen(
                                state = state,
                                onSetThemePreference = onSetThemePreference,
                                onSetAssistanceMode = onSetAssistanceMode,
                                onUpdateProfile = onUpdateProfile,
                                onUploadProfileAvatar = onUploadProfileAvatar,
                                onRegisterPasskey = onRegisterPasskey,
                                onLogout = onLogout,
                                initialDestination = if (pendingAction == ShellAction.OpenProfile) MoreDestination.Profile else MoreDestination.Overview,
                                onInitialDestinationHandled = { pendingAction = ShellAction.None },
                            )
                        }
                    }
                }
            }
        }
        // In the expanded mode the permanent drawer wraps the page. In the other two modes page()
        // is called directly, with the bar or the rail inside it.
        if (mode == ShellNavigationMode.ExpandedDrawer) {
            PermanentNavigationDrawer(
                drawerContent = {
                    PermanentDrawerSheet(modifier = Modifier.padding(end = 1.dp)) {
                        // The drawer iterates the same entries as the bar and the rail and writes
                        // the same selectedTab, so switching modes keeps the selection.
                        ShellTab.entries.forEach { tab ->
                            NavigationDrawerItem(
                                label = { Text(stringResource(tab.spec.labelRes)) },
                                selected = tab == selectedTab,
                                onClick = { selectedTab = tab },
                                icon = { Icon(tab.spec.icon, contentDescription = null) },
                                modifier = Modifier.padding(horizontal = 12.dp),
                            )
                        }
                    }
                },
                content = page,
            )
        } else {
            page()
        }
    }
}
