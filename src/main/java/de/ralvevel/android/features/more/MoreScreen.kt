/*
 * Builds the More tab in Compose: MoreScreen keeps the open page in saveable state and switches
 * between an overview list and the profile, settings, link, reports and admin pages. One
 * AppSettings instance and one baseUrl state are created here and handed to every page, so the URL
 * edited on the settings page is the same one the link, reports and admin pages read. The overview
 * opens a page by writing destination, and the header back button, system back and the admin check
 * all lead back to the overview. The settings page applies theme and assistance mode at once
 * through callbacks, but keeps server URL, biometric unlock and push in local state until Save.
 * The layout helpers at the end give every page the same scrolling column, card sections and rows.
 */
package de.ralvevel.android.features.more

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.app.RalveVelUiState
import de.ralvevel.android.core.model.RalveVelUser
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.service.PushRegistration
import de.ralvevel.android.core.service.ThemePreference
import de.ralvevel.android.shared.GTQCardSurface
import kotlinx.coroutines.launch

/**
 * The More tab: an overview that opens the profile, the settings, the reports, the admin area
 * (admins only) and the support, legal and web-hub links, and signs out. initialDestination is
 * where the tab opens; a later change to a page other than Overview opens that page (the shell's
 * "open profile" action), and onInitialDestinationHandled tells the shell it was taken.
 */
@Composable
internal fun MoreScreen(
    state: RalveVelUiState,
    onSetThemePreference: (ThemePreference) -> Unit,
    onSetAssistanceMode: (Boolean) -> Unit,
    onUpdateProfile: (firstName: String, lastName: String, nickname: String, birthdate: String?, playfulReferenceNames: Boolean) -> Unit,
    onUploadProfileAvatar: (Uri) -> Unit,
    onRegisterPasskey: (Context) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
    initialDestination: MoreDestination = MoreDestination.Overview,
    onInitialDestinationHandled: () -> Unit = {},
) {
    // Saveable, so the open page survives recreation of the activity; initialDestination only
    // seeds the first value, and later changes arrive through the effect below.
    var destination by rememberSaveable { mutableStateOf(initialDestination) }
    // Reruns whenever the shell passes a new initialDestination. An Overview value is ignored, so
    // the shell resetting its request to Overview never throws the user off a page they opened. On
    // first composition with, say, Profile, destination already equals Profile, and the effect
    // still calls onInitialDestinationHandled.
    LaunchedEffect(initialDestination) {
        if (initialDestination != MoreDestination.Overview) {
            destination = initialDestination
            onInitialDestinationHandled()
        }
    }
    val context = LocalContext.current
    // Built once from the application context, so it does not hold the activity, and it is shared
    // by every page for as long as this screen stays composed.
    val appSettings = remember { AppSettings(context.applicationContext) }
    // Re-read on every page change, so a server URL edited but not saved is dropped on leaving.
    val baseUrl = remember { mutableStateOf("") }
    // Until this read finishes, baseUrl holds the empty string.
    LaunchedEffect(destination) { baseUrl.value = appSettings.baseUrl() }
    // Admin pages stay closed to accounts the server does not mark as admin.
    val isAdmin = state.user?.isAdmin == true
    // Only the rendered page falls back; destination itself keeps Admin. For example, a restored
    // Admin destination for a non-admin user shows the Overview, and BackHandler stays disabled
    // because shown is Overview.
    val shown = if (destination == MoreDestination.Admin && !isAdmin) MoreDestination.Overview else destination
    // Disabled on the overview, so system back there passes through to whatever handles back above
    // this screen instead of being swallowed.
    BackHandler(enabled = shown != MoreDestination.Overview) { destination = MoreDestination.Overview }

    Column(modifier = modifier.fillMaxSize()) {
        if (shown != MoreDestination.Overview) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { destination = MoreDestination.Overview }) {
                    ComposableSingletons.getBackIcon()()
                }
                // The title comes from shown, not destination, so it always matches the page
                // actually rendered below.
                Text(stringResource(shown.titleRes), style = MaterialTheme.typography.titleLarge)
            }
        }
        // Exhaustive over MoreDestination, so adding a destination fails to compile until it is
        // routed here, in destinationIcon and, for link pages, in moreLinks.
        when (shown) {
            // Tapping an entry writes it straight into destination, which swaps this branch for
            // that page on the next recomposition.
            MoreDestination.Overview -> MoreOverview(
                user = state.user,
                isAdmin = isAdmin,
                onOpen = { destination = it },
                onLogout = onLogout,
            )
            MoreDestination.Profile -> MoreProfilePage(
                state = state,
                baseUrl = baseUrl,
                appSettings = appSettings,
                onUpdateProfile = onUpdateProfile,
                onUploadProfileAvatar = onUploadProfileAvatar,
                onRegisterPasskey = onRegisterPasskey,
                onLogout = onLogout,
            )
            MoreDestination.Settings -> MoreSettingsPage(
                state = state,
                baseUrl = baseUrl,
                appSettings = appSettings,
                onSetThemePreference = onSetThemePreference,
                onSetAssistanceMode = onSetAssistanceMode,
            )
            // The three link pages share one list composable and differ only in the MoreLink
            // entries moreLinks returns for them.
            MoreDestination.Support, MoreDestination.Legal, MoreDestination.WebHub ->
                MoreLinkList(links = moreLinks(shown), baseUrl = baseUrl)
            MoreDestination.Reports -> MoreReportsPage(baseUrl = baseUrl)
            MoreDestination.Admin -> MoreAdminPage(baseUrl = baseUrl)
        }
    }
}

/**
 * Overview page: a header with the user's name and e-mail when someone is signed in, a card
 * listing every destination in enum declaration order except Overview itself, and Admin only for
 * admins, followed by the sign-out button. Each row calls onOpen with its destination.
 */
@Composable
private fun MoreOverview(
    user: RalveVelUser?,
    isAdmin: Boolean,
    onOpen: (MoreDestination) -> Unit,
    onLogout: () -> Unit,
) {
    MorePage {
        if (user != null) {
            // displayName prefers a non-blank nickname, then first and last name joined by a
            // space, then the e-mail. For example, nickname "  ", firstName "Ana", lastName null
            // gives "Ana"; with both names null the joined text is blank, so the e-mail is used,
            // or "" when that is null too.
            Text(user.displayName(), style = MaterialTheme.typography.titleLarge)
            user.email?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        GTQCardSurface(modifier = Modifier.fillMaxWidth()) {
            Column {
                MoreDestination.entries
                    .filter { it != MoreDestination.Overview && (it != MoreDestination.Admin || isAdmin) }
                    .forEach { entry ->
                        ListItem(
                            headlineContent = { Text(stringResource(entry.titleRes)) },
                            leadingContent = destinationIcon(entry),
                            modifier = Modifier.clickable { onOpen(entry) },
                        )
                    }
            }
        }
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.more_sign_out))
        }
    }
}

/**
 * Overview maps to null because the overview list filters it out and ListItem accepts a null
 * leading slot.
 */
private fun destinationIcon(destination: MoreDestination): @Composable (() -> Unit)? = when (destination) {
    MoreDestination.Overview -> null
    MoreDestination.Profile -> ComposableSingletons.getAccountCircleIcon()
    MoreDestination.Settings -> ComposableSingletons.getLockIcon()
    MoreDestination.Support -> ComposableSingletons.getSupportAgentIcon()
    MoreDestination.Legal -> ComposableSingletons.getArticleIcon()
    MoreDestination.WebHub -> ComposableSingletons.getLanguageIcon()
    MoreDestination.Reports -> ComposableSingletons.getInfoIcon()
    MoreDestination.Admin -> ComposableSingletons.getSecurityIcon()
}

/**
 * Settings page. Theme and assistance mode call back immediately on every tap and render from
 * state, whereas the server URL, biometric unlock and push toggles are only edited locally and
 * reach storage when Save runs. Leaving the page drops those unsaved edits, because each state is
 * remembered inside this composable and the URL is re-read by MoreScreen.
 */
@Composable
private fun MoreSettingsPage(
    state: RalveVelUiState,
    baseUrl: MutableState<String>,
    appSettings: AppSettings,
    onSetThemePreference: (ThemePreference) -> Unit,
    onSetAssistanceMode: (Boolean) -> Unit,
) {
    val resources = LocalResources.current
    val coroutineScope = rememberCoroutineScope()
    val pushRegistration = remember { PushRegistration() }
    // Start as false and are replaced by the stored values once the effect below has read them, so
    // the switches can briefly show off.
    val biometric = remember { mutableStateOf(false) }
    val pushEnabled = remember { mutableStateOf(false) }
    val savedMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Keyed on appSettings, which MoreScreen remembers, so the stored values load once each time
    // this page enters composition.
    LaunchedEffect(appSettings) {
        biometric.value = appSettings.useBiometricUnlock()
        pushEnabled.value = appSettings.pushNotificationsEnabled()
    }

    MorePage {
        MoreMessages(message = savedMessage.value, error = errorMessage.value)
        MoreSection(stringResource(R.string.settings_appearance)) {
            ThemePreference.entries.forEach { preference ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = state.themePreference == preference,
                            role = Role.RadioButton,
                            onClick = { onSetThemePreference(preference) },
                        ),
                ) {
                    // onClick is null so only the row's selectable modifier handles taps, giving
                    // one accessible radio target per row instead of two.
                    RadioButton(selected = state.themePreference == preference, onClick = null)
                    Text(stringResource(preference.labelRes()), modifier = Modifier.padding(start = 8.dp))
                }
            }
            MoreSwitchRow(
                label = stringResource(R.string.settings_assistance_mode),
                checked = state.assistanceMode,
                onCheckedChange = onSetAssistanceMode,
            )
        }
        MoreSection(stringResource(R.string.settings_device)) {
            // Writes into the baseUrl state shared with MoreScreen; the typed value is persisted
            // only by Save.
            OutlinedTextField(
                value = baseUrl.value,
                onValueChange = { baseUrl.value = it },
                label = { Text(stringResource(R.string.settings_server_url)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            MoreSwitchRow(
                label = stringResource(R.string.settings_biometric_unlock),
                checked = biometric.value,
                onCheckedChange = { biometric.value = it },
            )
            MoreSwitchRow(
                label = stringResource(R.string.settings_push_notifications),
                checked = pushEnabled.value,
                onCheckedChange = { pushEnabled.value = it },
            )
            // Disabled while saving is true, so a second tap cannot start a second save until this
            // coroutine has finished.
            Button(
                enabled = !saving.value,
                onClick = {
                    coroutineScope.launch {
                        saving.value = true
                        // The old success text is cleared first, so a message shown afterwards
                        // comes from this save; errorMessage is left as it is and handed to
                        // SaveLocalSettings with the other states.
                        savedMessage.value = null
                        SaveLocalSettings(errorMessage, appSettings, pushRegistration, baseUrl, biometric, pushEnabled, resources, savedMessage).save()
                        saving.value = false
                    }
                },
            ) {
                Text(stringResource(R.string.settings_save))
            }
        }
    }
}

@StringRes
private fun ThemePreference.labelRes(): Int = when (this) {
    ThemePreference.System -> R.string.settings_theme_system
    ThemePreference.Light -> R.string.settings_theme_light
    ThemePreference.Dark -> R.string.settings_theme_dark
}

/** One link of the support, legal or web-hub page: a path under the server's base URL. */
private class MoreLink(@StringRes val labelRes: Int, val path: String, val icon: @Composable () -> Unit)

/**
 * Paths are relative to the server base URL held in baseUrl. Any other destination yields an empty
 * list, and MoreScreen only calls this for Support, Legal and WebHub.
 */
private fun moreLinks(destination: MoreDestination): List<MoreLink> = when (destination) {
    MoreDestination.Support -> listOf(
        MoreLink(R.string.more_link_support, "/support.php", ComposableSingletons.getSupportAgentIcon()),
    )
    MoreDestination.Legal -> listOf(
        MoreLink(R.string.more_link_terms, "/terms.php", ComposableSingletons.getArticleIcon()),
        MoreLink(R.string.more_link_privacy, "/privacy.php", ComposableSingletons.getInfoIcon()),
    )
    MoreDestination.WebHub -> listOf(
        MoreLink(R.string.more_link_web_hub, "/", ComposableSingletons.getSecondLanguageIcon()),
    )
    else -> emptyList()
}

/**
 * Renders the given links as rows in one card. A tap launches LinkOpener with the link's path and
 * the shared baseUrl state in a scope that rememberCoroutineScope cancels when the list leaves
 * composition.
 */
@Composable
private fun MoreLinkList(links: List<MoreLink>, baseUrl: MutableState<String>) {
    val uriHandler = LocalUriHandler.current
    val coroutineScope = rememberCoroutineScope()
    MorePage {
        GTQCardSurface(modifier = Modifier.fillMaxWidth()) {
            Column {
                links.forEach { link ->
                    ListItem(
                        headlineContent = { Text(stringResource(link.labelRes)) },
                        leadingContent = link.icon,
                        modifier = Modifier.clickable {
                            coroutineScope.launch { LinkOpener(uriHandler, link.path, baseUrl).execute() }
                        },
                    )
                }
            }
        }
    }
}

// Building blocks shared by the More pages.

@Composable
internal fun MorePage(content: @Composable ColumnScope.() -> Unit) {
    // Scroll comes before padding, so the 16 dp inset scrolls with the content; the children are
    // spaced 12 dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * A titled card: the title sits in titleMedium above the content, with 16 dp inner padding and 8
 * dp between the children.
 */
@Composable
internal fun MoreSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    GTQCardSurface(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Each text appears only when its value is non-null, so callers can show a message, an error, both
 * or nothing.
 */
@Composable
internal fun MoreMessages(message: String?, error: String?) {
    message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/**
 * The whole row is toggleable with the Switch role, and the Switch's own handler is null, so a tap
 * anywhere on the row flips the value exactly once.
 */
@Composable
internal fun MoreSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The label takes all the remaining width, which pushes the value to the end of the row at its
 * natural width.
 */
@Composable
internal fun MoreValueRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

/**
 * Edits go straight into the caller's state. With password set, input is masked and the password
 * keyboard replaces whatever keyboardType was passed.
 */
@Composable
internal fun MoreTextField(
    value: MutableState<String>,
    label: String,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Nickname first, else first and last name, else the e-mail address. */
internal fun RalveVelUser.displayName(): String =
    nickname?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(firstName, lastName).joinToString(" ").takeIf { it.isNotBlank() }
        ?: email.orEmpty()
