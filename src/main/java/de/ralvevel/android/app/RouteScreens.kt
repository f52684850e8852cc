/*
 * Full-screen composables for the routes shown before the signed-in shell: the session check, a
 * connection error, the two-factor code, the local lock and the email-change confirmation. All of
 * them lay out through RouteColumn and show errors through RouteError. None of them holds business
 * state: each collects its input in local saveable state and hands it to a callback, which decides
 * what comes next. BiometricLockScreen alone does platform work, finding the FragmentActivity
 * behind the Compose context and driving a BiometricPrompt with it.
 */
package de.ralvevel.android.app

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import de.ralvevel.android.R
import de.ralvevel.android.shared.GTQTableScene

/**
 * The column every pre-shell route uses: centred, padded and scrollable.
 */
@Composable
private fun RouteColumn(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding belongs to the scrolled content and
    // moves with it. spacedBy with CenterVertically centres short content and keeps the items 16
    // dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

@Composable
private fun RouteError(errorMessage: String?) {
    // A null message draws nothing, so callers can pass an error through without checking it
    // first.
    errorMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
}

@Composable
internal fun CheckingSessionScreen() {
    RouteColumn {
        GTQTableScene(
            modifier = Modifier.fillMaxWidth().height(180.dp),
            description = stringResource(R.string.app_name),
        )
        Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        CircularProgressIndicator()
    }
}

@Composable
internal fun ConnectionErrorScreen(errorMessage: String?, onCheckAgain: () -> Unit) {
    RouteColumn {
        // The given error text wins; the generic resource is shown only when errorMessage is null.
        Text(text = errorMessage ?: stringResource(R.string.shell_connection_failed), color = MaterialTheme.colorScheme.error)
        Button(onClick = onCheckAgain, content = ComposableSingletons.checkAgainButtonText)
    }
}

@Composable
internal fun TwoFactorScreen(isLoading: Boolean, errorMessage: String?, onVerify: (String) -> Unit) {
    // Saveable, so a half-typed code survives rotation.
    var code by rememberSaveable { mutableStateOf("") }
    RouteColumn {
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = ComposableSingletons.codeLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        RouteError(errorMessage)
        if (isLoading) CircularProgressIndicator()
        // The code is trimmed before it is sent, so " 123456 " goes out as "123456". Blank input
        // keeps the button disabled, and so does loading, which blocks a second request while one
        // is running.
        Button(
            onClick = { onVerify(code.trim()) },
            enabled = !isLoading && code.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletons.verifyCodeButtonText,
        )
    }
}

/**
 * Walks the ContextWrapper chain to the hosting FragmentActivity, which BiometricPrompt needs.
 */
private fun Context.findFragmentActivity(): FragmentActivity? {
    var current: Context = this
    while (current !is FragmentActivity) {
        // A context that is not a ContextWrapper ends the walk with null instead of looping.
        // Example: a wrapper around the activity yields the activity on the first step.
        current = (current as? ContextWrapper)?.baseContext ?: return null
    }
    // The loop only ends when current is a FragmentActivity, so it is smart-cast here.
    return current
}

/**
 * Biometrics or the device credential unlock the app without a network call. A device that can
 * do neither gets the way on without the local lock instead of the prompt.
 */
@Composable
internal fun BiometricLockScreen(onUnlock: () -> Unit) {
    val context = LocalContext.current
    val activity = remember(context) { context.findFragmentActivity() }
    // The prompt's callback is built once inside remember; through this state it still calls the
    // latest onUnlock, not the one from the first composition.
    val currentOnUnlock by rememberUpdatedState(onUnlock)
    var error by remember { mutableStateOf<String?>(null) }
    // Allows weak biometrics or the device PIN, pattern or password. With DEVICE_CREDENTIAL
    // allowed, the prompt info sets no negative button.
    val authenticators = BIOMETRIC_WEAK or DEVICE_CREDENTIAL
    // Checked once per context. Without an activity no prompt can be shown, so the result is false
    // without asking BiometricManager.
    val canAuthenticate = remember(context) {
        activity != null && BiometricManager.from(context).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS
    }
    // Rebuilt only when the activity changes. Callbacks run on the activity's main executor, so
    // the writes to error happen on the main thread.
    val prompt = remember(activity) {
        activity?.let {
            BiometricPrompt(
                it,
                ContextCompat.getMainExecutor(it),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // Clearing the error switches the button label back to unlock in case the
                        // screen stays shown.
                        error = null
                        currentOnUnlock()
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // Any error, a cancel included, is shown and turns the button into try
                        // again. The prompt is not reopened on its own, so the user has to tap
                        // again.
                        error = errString.toString()
                    }
                },
            )
        }
    }
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle(stringResource(R.string.action_unlock))
        .setAllowedAuthenticators(authenticators)
        .build()
    RouteColumn {
        Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        RouteError(error)
        // canAuthenticate already requires an activity; the null check on prompt gives the smart
        // cast that onClick needs.
        if (canAuthenticate && prompt != null) {
            Button(
                onClick = { prompt.authenticate(promptInfo) },
                modifier = Modifier.fillMaxWidth(),
                content = if (error == null) ComposableSingletons.unlockButtonText else ComposableSingletons.tryAgainButtonText,
            )
        } else {
            OutlinedButton(
                onClick = onUnlock,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.continueWithoutLocalLockButtonText,
            )
        }
    }
}

@Composable
internal fun EmailChangeConfirmScreen(
    isLoading: Boolean,
    errorMessage: String?,
    onConfirm: (newEmail: String, confirmEmail: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both fields are saveable, so typed addresses survive rotation.
    var newEmail by rememberSaveable { mutableStateOf("") }
    var repeatEmail by rememberSaveable { mutableStateOf("") }
    RouteColumn {
        OutlinedTextField(
            value = newEmail,
            onValueChange = { newEmail = it },
            label = ComposableSingletons.newEmailLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = repeatEmail,
            onValueChange = { repeatEmail = it },
            label = ComposableSingletons.repeatEmailLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        RouteError(errorMessage)
        if (isLoading) CircularProgressIndicator()
        // Both values are trimmed and passed on as typed; checking that they match is left to
        // onConfirm.
        Button(
            onClick = { onConfirm(newEmail.trim(), repeatEmail.trim()) },
            enabled = !isLoading && newEmail.isNotBlank() && repeatEmail.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.common_confirm)) }
        // Cancel is disabled while loading, so the route cannot be left in the middle of a
        // request.
        TextButton(onClick = onDismiss, enabled = !isLoading) { Text(stringResource(R.string.action_cancel)) }
    }
}
