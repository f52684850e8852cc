/*
 * Builds the account page: editable profile fields and photo, password and e-mail change,
 * two-factor setup and removal, passkey registration, data export and account deletion. Profile
 * edits, the photo and passkeys go out through the callbacks. The other actions are suspend
 * helpers launched in the page's coroutine scope, and they write into the message, error and
 * status states this function owns and passes to them. The loaded security status steers the page:
 * whether two-factor is on decides which two-factor fields appear and whether deletion asks for a
 * code. A picked image goes through a crop dialog first and is uploaded only once cropped.
 */
package de.ralvevel.android.features.more

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import de.ralvevel.android.R
import de.ralvevel.android.app.RalveVelUiState
import de.ralvevel.android.core.model.SecurityStatusPayload
import de.ralvevel.android.core.model.TwoFactorSetupPayload
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.shared.ImageCropConfirmDialog
import kotlinx.coroutines.launch

/**
 * More > Profile: the profile and its photo (saved through AppState), then the account's
 * security (password, e-mail, two-factor, passkeys), the data export and the deletion of the
 * account. The security actions report in localMessage/localError; AppState's own results
 * (profile, photo, passkey) come in through state.
 */
@Composable
internal fun MoreProfilePage(
    state: RalveVelUiState,
    baseUrl: MutableState<String>,
    appSettings: AppSettings,
    onUpdateProfile: (String, String, String, String?, Boolean) -> Unit,
    onUploadProfileAvatar: (Uri) -> Unit,
    onRegisterPasskey: (Context) -> Unit,
    onLogout: () -> Unit,
) {
    val user = state.user
    val context = LocalContext.current
    val resources = LocalResources.current
    val coroutineScope = rememberCoroutineScope()
    val localMessage = remember { mutableStateOf<String?>(null) }
    val localError = remember { mutableStateOf<String?>(null) }

    // Profile fields start from the signed-in user and again from each user the server returns.
    val firstName = remember(user) { mutableStateOf(user?.firstName.orEmpty()) }
    val lastName = remember(user) { mutableStateOf(user?.lastName.orEmpty()) }
    val nickname = remember(user) { mutableStateOf(user?.nickname.orEmpty()) }
    val birthdate = remember(user) { mutableStateOf(user?.birthdate.orEmpty()) }
    // With no signed-in user, or a user without the flag, the switch starts off.
    val playfulReferenceNames = remember(user) { mutableStateOf(user?.playfulReferenceNames == true) }
    // Set by the picker and cleared by the crop dialog's dismiss or crop; while it is non-null,
    // the dialog at the end of this function is shown.
    val pickedImage = remember { mutableStateOf<Uri?>(null) }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pickedImage.value = uri
    }

    // The password fields are remembered without a key, so unlike the profile fields they survive
    // a change of the user object.
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }

    val securityStatus = remember { mutableStateOf<SecurityStatusPayload?>(null) }
    val securityLoading = remember { mutableStateOf(false) }
    val twoFactorSetup = remember { mutableStateOf<TwoFactorSetupPayload?>(null) }
    val twoFactorCode = remember { mutableStateOf("") }
    val twoFactorDisablePassword = remember { mutableStateOf("") }
    val twoFactorDisableCode = remember { mutableStateOf("") }
    // Loaded on opening, and again once a passkey is registered so that the count follows.
    val passkeyCreated = state.message == stringResource(R.string.profile_passkey_created)
    LaunchedEffect(passkeyCreated) {
        refreshSecurityStatus(coroutineScope, securityLoading, appSettings, baseUrl, securityStatus, resources, localError)
    }

    val exportingAccount = remember { mutableStateOf(false) }
    // Holds the export content between the request and the file picker. The launcher callback
    // reads it when the picker returns, and both the launcher and this state are handed to
    // exportAccountFile.
    val pendingAccountExport = remember { mutableStateOf<String?>(null) }
    val exportDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val content = pendingAccountExport.value
        if (uri == null || content == null) {
            // The picker was left without a target: nothing is written.
            pendingAccountExport.value = null
            exportingAccount.value = false
        } else {
            // With both a target and content, the write runs in a coroutine. exportAccountDocument
            // receives the message, error, pending and exporting states, because this branch,
            // unlike the cancel branch, clears neither flag itself.
            coroutineScope.launch {
                exportAccountDocument(context, uri, resources, content, localMessage, localError, pendingAccountExport, exportingAccount)
            }
        }
    }

    val deletingAccount = remember { mutableStateOf(false) }
    val accountDeleted = remember { mutableStateOf(false) }
    val cleanupIncomplete = remember { mutableStateOf(false) }
    val deletePassword = remember { mutableStateOf("") }
    val deleteConfirmation = remember { mutableStateOf("") }
    val deleteTwoFactorCode = remember { mutableStateOf("") }
    // False while the status is unknown or still loading, so the two-factor removal fields and the
    // deletion code field stay hidden until a status says otherwise.
    val twoFactorEnabled = securityStatus.value?.twoFactor?.enabled == true

    MorePage {
        // Two message rows: the first carries AppState's results, the second this page's own
        // actions, so both can show at once.
        MoreMessages(message = state.message, error = state.errorMessage)
        MoreMessages(message = localMessage.value, error = localError.value)

        MoreSection(stringResource(R.string.more_profile)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                user?.profileImage?.let { image ->
                    AsyncImage(
                        model = image,
                        contentDescription = stringResource(R.string.profile_photo),
                        modifier = Modifier.size(72.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Disabled while AppState is busy; the picker accepts any image type.
                OutlinedButton(onClick = { pickImage.launch("image/*") }, enabled = !state.isLoading) {
                    Text(stringResource(R.string.profile_photo_change))
                }
            }
            MoreTextField(firstName, stringResource(R.string.profile_first_name))
            MoreTextField(lastName, stringResource(R.string.profile_last_name))
            MoreTextField(nickname, stringResource(R.string.profile_nickname))
            MoreTextField(birthdate, stringResource(R.string.profile_birthdate))
            MoreSwitchRow(
                label = stringResource(R.string.profile_playful_reference_names),
                checked = playfulReferenceNames.value,
                onCheckedChange = { playfulReferenceNames.value = it },
            )
            // Values are trimmed before saving, and a blank birthdate such as "   " is sent as
            // null, while the name fields are sent as trimmed, possibly empty, strings.
            Button(
                enabled = !state.isLoading,
                onClick = {
                    onUpdateProfile(
                        firstName.value.trim(),
                        lastName.value.trim(),
                        nickname.value.trim(),
                        birthdate.value.trim().ifEmpty { null },
                        playfulReferenceNames.value,
                    )
                },
            ) {
                Text(stringResource(R.string.profile_save))
            }
        }

        MoreSection(stringResource(R.string.security_password_title)) {
            MoreTextField(currentPassword, stringResource(R.string.security_current_password), password = true)
            MoreTextField(newPassword, stringResource(R.string.security_new_password), password = true)
            MoreTextField(confirmPassword, stringResource(R.string.security_confirm_password), password = true)
            // The three password fields are passed as states, so submitPasswordChange reads what
            // is typed at the moment it runs.
            Button(onClick = {
                coroutineScope.launch {
                    submitPasswordChange(localMessage, localError, baseUrl, currentPassword, newPassword, confirmPassword, resources)
                }
            }) {
                Text(stringResource(R.string.security_change_password))
            }
        }

        MoreSection(stringResource(R.string.security_email_title)) {
            user?.email?.let { MoreValueRow(stringResource(R.string.security_current_email), it) }
            Text(stringResource(R.string.security_email_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedButton(onClick = {
                coroutineScope.launch { runRequestEmailChange(localMessage, localError, baseUrl, resources) }
            }) {
                Text(stringResource(R.string.security_request_email_change))
            }
        }

        MoreSection(stringResource(R.string.security_two_factor_title)) {
            MoreValueRow(
                stringResource(R.string.security_status),
                stringResource(
                    when {
                        // The loading text shows only before the first status arrives; during a
                        // later refresh the last known on or off state stays visible.
                        securityLoading.value && securityStatus.value == null -> R.string.security_status_loading
                        twoFactorEnabled -> R.string.security_two_factor_on
                        else -> R.string.security_two_factor_off
                    }
                ),
            )
            if (twoFactorEnabled) {
                MoreTextField(twoFactorDisablePassword, stringResource(R.string.field_password), password = true)
                MoreTextField(twoFactorDisableCode, stringResource(R.string.field_code), keyboardType = KeyboardType.Number)
                OutlinedButton(onClick = {
                    coroutineScope.launch {
                        // Besides the inputs, it receives the scope and the states that
                        // refreshSecurityStatus takes, so a status reload can follow the change.
                        runDisableTwoFactor(localMessage, localError, baseUrl, twoFactorDisablePassword, twoFactorDisableCode, resources, coroutineScope, securityLoading, appSettings, securityStatus)
                    }
                }) {
                    Text(stringResource(R.string.security_two_factor_disable))
                }
            } else {
                val setup = twoFactorSetup.value
                // Without a pending setup, only the start button shows. TwoFactorSetupRequest is
                // given twoFactorSetup to fill, and once that state is non-null, the secret, the
                // URI and the code field replace the button.
                if (setup == null) {
                    OutlinedButton(onClick = {
                        coroutineScope.launch { TwoFactorSetupRequest(localMessage, localError, baseUrl, resources, twoFactorSetup).execute() }
                    }) {
                        Text(stringResource(R.string.security_two_factor_setup))
                    }
                } else {
                    Text(stringResource(R.string.security_two_factor_setup_hint))
                    // The secret and the otpauth URI sit in a SelectionContainer, so they can be
                    // copied into an authenticator app.
                    SelectionContainer {
                        Column {
                            MoreValueRow(stringResource(R.string.security_two_factor_secret), setup.secret)
                            Text(setup.otpauthUri, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    MoreTextField(twoFactorCode, stringResource(R.string.field_code), keyboardType = KeyboardType.Number)
                    Button(onClick = {
                        coroutineScope.launch {
                            // Receives twoFactorSetup along with the same scope and states that
                            // refreshSecurityStatus takes.
                            runEnableTwoFactor(localMessage, localError, baseUrl, twoFactorCode, resources, twoFactorSetup, coroutineScope, securityLoading, appSettings, securityStatus)
                        }
                    }) {
                        Text(stringResource(R.string.security_two_factor_enable))
                    }
                }
            }
        }

        MoreSection(stringResource(R.string.security_passkeys_title)) {
            // The count and notes appear only once a status with passkey data has loaded; the
            // register button is always shown and is disabled only while AppState is busy.
            securityStatus.value?.passkeys?.let { passkeys ->
                MoreValueRow(stringResource(R.string.security_passkeys_count), passkeys.count.toString())
                passkeys.notes?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            OutlinedButton(enabled = !state.isLoading, onClick = { onRegisterPasskey(context) }) {
                Text(stringResource(R.string.security_passkey_register))
            }
        }

        MoreSection(stringResource(R.string.profile_export_title)) {
            Text(stringResource(R.string.profile_export_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Disabled from the press until something sets exportingAccount back to false, as the
            // cancel branch of the launcher does, so a second export cannot start in between.
            OutlinedButton(
                enabled = !exportingAccount.value,
                onClick = {
                    exportingAccount.value = true
                    coroutineScope.launch {
                        exportAccountFile(localMessage, localError, baseUrl, exportDocument, pendingAccountExport, resources, exportingAccount)
                    }
                },
            ) {
                Text(stringResource(R.string.profile_export_start))
            }
        }

        MoreSection(stringResource(R.string.account_delete_title)) {
            Text(stringResource(R.string.account_delete_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            MoreTextField(deletePassword, stringResource(R.string.field_password), password = true)
            // The code field is asked for only when two-factor is on, using the same
            // twoFactorEnabled check as the two-factor section.
            if (twoFactorEnabled) {
                MoreTextField(deleteTwoFactorCode, stringResource(R.string.field_code), keyboardType = KeyboardType.Number)
            }
            MoreTextField(deleteConfirmation, stringResource(R.string.account_delete_confirmation))
            if (cleanupIncomplete.value) {
                Text(stringResource(R.string.account_delete_cleanup_incomplete), color = MaterialTheme.colorScheme.error)
            }
            // Disabled while a deletion runs, and for good once accountDeleted is set; the error
            // color marks the button as destructive.
            Button(
                enabled = !deletingAccount.value && !accountDeleted.value,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                onClick = {
                    coroutineScope.launch {
                        // Passes the application context rather than the activity's, and the
                        // cleanupIncomplete flag, whose being set shows the warning text above the
                        // button.
                        deleteAccount(
                            user, onLogout, resources, deletingAccount, accountDeleted, baseUrl, localMessage, localError,
                            deletePassword, deleteConfirmation, deleteTwoFactorCode, context.applicationContext, cleanupIncomplete,
                        )
                    }
                },
            ) {
                Text(stringResource(R.string.account_delete_button))
            }
        }
    }

    // Shown over the page while a picked image waits. Dismissing discards it; cropping clears it
    // first, then uploads the cropped Uri through onUploadProfileAvatar.
    pickedImage.value?.let { uri ->
        ImageCropConfirmDialog(
            imageUri = uri,
            title = stringResource(R.string.profile_photo),
            onDismiss = { pickedImage.value = null },
            onCropped = { cropped ->
                pickedImage.value = null
                onUploadProfileAvatar(cropped)
            },
        )
    }
}
