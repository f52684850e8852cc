/*
 * Shows the server's admin overview and lets an admin change single users. MoreAdminPage loads the
 * AdminPayload once a non-blank base URL is set, then hands it to AdminOverview together with its
 * own run helper. AdminUserItem turns a button press into an action string, which AdminOverview
 * wraps in an adminUserAction call and passes back to run. Every request, the first load and each
 * user action alike, goes through run, so one admin state holds the payload that arrived last, and
 * the loading, message and error states describe the latest request.
 */
package de.ralvevel.android.features.more

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.AdminPayload
import de.ralvevel.android.core.model.AdminUser
import kotlinx.coroutines.launch

/**
 * More > Admin: the server's overview (summary, users, sessions, games, system) and the user
 * actions; each action answers with the whole overview, which replaces the one shown.
 */
@Composable
internal fun MoreAdminPage(baseUrl: MutableState<String>) {
    val resources = LocalResources.current
    val coroutineScope = rememberCoroutineScope()
    // Null until the first request succeeds; while it is null, only the messages and the progress
    // bar are shown.
    val admin = remember { mutableStateOf<AdminPayload?>(null) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Launches block in the page's scope. It clears the old message and error and sets loading. On
    // success it swaps in the returned payload and shows doneMessage, which is null for a plain
    // load, so no message appears then. On failure the last payload stays on screen, and the
    // exception's localized message, or the admin_load_failed text if there is none, becomes the
    // error. Loading is reset after either outcome.
    fun run(block: suspend () -> AdminPayload, doneMessage: String?) {
        coroutineScope.launch {
            loading.value = true
            message.value = null
            error.value = null
            runCatching { block() }
                .onSuccess {
                    admin.value = it
                    message.value = doneMessage
                }
                .onFailure { error.value = it.localizedMessage ?: resources.getString(R.string.admin_load_failed) }
            loading.value = false
        }
    }

    // Keyed on the URL, so the overview is fetched on opening and again whenever the URL changes;
    // a blank URL loads nothing and leaves whatever was shown.
    LaunchedEffect(baseUrl.value) {
        if (baseUrl.value.isNotBlank()) run({ RalveVelApi.shared.admin(baseUrl.value) }, null)
    }

    MorePage {
        MoreMessages(message = message.value, error = error.value)
        if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // The local run is passed by reference, so the user actions report through the same states
        // as the initial load.
        admin.value?.let { payload -> AdminOverview(payload, baseUrl, resources, ::run) }
    }
}

/**
 * Lays the payload out in fixed sections: summary counts, then users with their actions, then
 * sessions and games only when the server sent any, then the system data with the log lines.
 */
@Composable
private fun AdminOverview(
    payload: AdminPayload,
    baseUrl: MutableState<String>,
    resources: Resources,
    run: (suspend () -> AdminPayload, String?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        MoreSection(stringResource(R.string.admin_summary)) {
            val summary = payload.summary
            MoreValueRow(stringResource(R.string.admin_users_total), summary.usersTotal.toString())
            MoreValueRow(stringResource(R.string.admin_users_verified), summary.usersVerified.toString())
            MoreValueRow(stringResource(R.string.admin_users_admin), summary.usersAdmin.toString())
            MoreValueRow(stringResource(R.string.admin_friend_links), summary.friendLinksVerified.toString())
            MoreValueRow(stringResource(R.string.admin_friend_requests_open), summary.friendRequestsOpen.toString())
            MoreValueRow(stringResource(R.string.admin_games_total), summary.gamesTotal.toString())
            MoreValueRow(stringResource(R.string.admin_games_active), summary.gamesActive.toString())
            MoreValueRow(stringResource(R.string.admin_games_uncategorized), summary.gamesUncategorized.toString())
            MoreValueRow(stringResource(R.string.admin_sessions_active), summary.sessionsActive.toString())
            MoreValueRow(stringResource(R.string.admin_sessions_24h), summary.sessions24h.toString())
            MoreValueRow(stringResource(R.string.admin_cache_entries), summary.cacheEntries.toString())
        }

        // Each action reads baseUrl.value when the request runs, not when the list was drawn. Its
        // done message is the admin_action_done text formatted with the displayName of the user
        // whose button was pressed.
        MoreSection(stringResource(R.string.admin_users)) {
            payload.users.forEach { user ->
                AdminUserItem(user) { action ->
                    run(
                        { RalveVelApi.shared.adminUserAction(baseUrl.value, user.id, action) },
                        resources.getString(R.string.admin_action_done, user.displayName),
                    )
                }
            }
        }

        // The headline falls back from the full display name to the display name to the game name.
        // The supporting line keeps only non-null parts joined by " · ", so a session without a
        // code shows just its start time and, when active, the active label.
        if (payload.sessions.isNotEmpty()) {
            MoreSection(stringResource(R.string.admin_sessions)) {
                payload.sessions.forEach { session ->
                    ListItem(
                        overlineContent = { Text(session.gameNightTitle) },
                        headlineContent = { Text(session.fullDisplayName ?: session.displayName ?: session.gameName) },
                        supportingContent = {
                            Text(
                                listOfNotNull(
                                    session.sessionCode,
                                    session.startedAt,
                                    stringResource(R.string.admin_session_active).takeIf { session.active },
                                ).joinToString(" · ")
                            )
                        },
                    )
                }
            }
        }

        if (payload.games.isNotEmpty()) {
            MoreSection(stringResource(R.string.admin_games)) {
                payload.games.forEach { game ->
                    ListItem(
                        headlineContent = { Text(game.fullDisplayName ?: game.displayName ?: game.name) },
                        supportingContent = {
                            Text(
                                listOfNotNull(
                                    game.categoryName,
                                    game.scoreProfile,
                                    stringResource(if (game.isActive) R.string.admin_game_active else R.string.admin_game_inactive),
                                ).joinToString(" · ")
                            )
                        },
                    )
                }
            }
        }

        MoreSection(stringResource(R.string.admin_system)) {
            // The first two row labels are fixed text, not string resources, while the other two
            // are localized; each entry of payload.logs becomes its own small line below them.
            MoreValueRow("PHP", payload.system.php)
            MoreValueRow("MySQL", payload.system.mysql)
            MoreValueRow(stringResource(R.string.admin_timezone), payload.system.timezone)
            MoreValueRow(stringResource(R.string.admin_server), payload.system.server)
            payload.logs.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Shows one user's details and offers only the actions that would change something; onAction
 * receives the server's action name as a plain string.
 */
@Composable
private fun AdminUserItem(user: AdminUser, onAction: (String) -> Unit) {
    Column {
        // The verified or unverified flag is always present; the e-mail, the admin flag and the
        // password-reset flag appear only when set.
        ListItem(
            headlineContent = { Text(user.displayName) },
            supportingContent = {
                Text(
                    listOfNotNull(
                        user.email,
                        stringResource(R.string.admin_flag_admin).takeIf { user.isAdmin },
                        stringResource(if (user.verified) R.string.admin_flag_verified else R.string.admin_flag_unverified),
                        stringResource(R.string.admin_flag_password_reset).takeIf { user.forcePasswordReset },
                    ).joinToString(" · ")
                )
            },
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button toggles admin rights: an admin gets "revoke_admin", anyone else gets
            // "grant_admin", and the label follows the same check.
            OutlinedButton(onClick = { onAction(if (user.isAdmin) "revoke_admin" else "grant_admin") }) {
                Text(stringResource(if (user.isAdmin) R.string.admin_action_revoke_admin else R.string.admin_action_grant_admin))
            }
            // Verify is offered only to unverified users, and the forced password reset only while
            // none is pending, so a fully set-up admin sees a single button.
            if (!user.verified) {
                OutlinedButton(onClick = { onAction("verify") }) { Text(stringResource(R.string.admin_action_verify)) }
            }
            if (!user.forcePasswordReset) {
                OutlinedButton(onClick = { onAction("force_password_reset") }) {
                    Text(stringResource(R.string.admin_action_force_password_reset))
                }
            }
        }
    }
}
