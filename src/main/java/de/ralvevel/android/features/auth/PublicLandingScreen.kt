package de.ralvevel.android.features.auth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.app.ComposableSingletons
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.shared.GTQCardSurface
import de.ralvevel.android.shared.GTQTableScene
import kotlinx.coroutines.launch
import de.ralvevel.android.features.auth.ComposableSingletonsPublicLandingScreenKt as Singletons

/**
 * An icon beside a bold title and its hint, as the landing's value list shows them.
 */
@Composable
internal fun ValueRow(title: String, hint: String, icon: ImageVector) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Icon(imageVector = icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = title, fontWeight = FontWeight.Bold)
            Text(text = hint, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Everything before sign-in: the landing page and the sign-in, registration, forgot-password and
 * resend-verification forms. The mode is local; switching it clears the last message so one
 * form's answer does not show under another.
 */
@Composable
fun PublicLandingScreen(
    isLoading: Boolean,
    errorMessage: String?,
    message: String?,
    registerSucceeded: Boolean,
    onLogin: (email: String, password: String) -> Unit,
    onLoginWithPasskey: (context: Context, email: String) -> Unit,
    onRegister: (firstName: String, lastName: String, nickname: String, email: String, password: String, confirmPassword: String) -> Unit,
    onForgotPassword: (email: String) -> Unit,
    onResendVerification: (email: String) -> Unit,
    onClearMessage: () -> Unit,
) {
    var mode by rememberSaveable { mutableStateOf(PublicMode.Landing) }
    // One email for all forms, so it carries over from sign-in to forgot-password and resend.
    var email by rememberSaveable { mutableStateOf("") }
    val switchTo: (PublicMode) -> Unit = { next ->
        onClearMessage()
        mode = next
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        when (mode) {
            PublicMode.Landing -> LandingContent(switchTo)
            PublicMode.Login -> LoginContent(
                email = email,
                onEmailChange = { email = it },
                isLoading = isLoading,
                onLogin = onLogin,
                onLoginWithPasskey = onLoginWithPasskey,
                switchTo = switchTo,
            )
            PublicMode.Register -> RegisterContent(
                email = email,
                onEmailChange = { email = it },
                isLoading = isLoading,
                registerSucceeded = registerSucceeded,
                onRegister = onRegister,
                switchTo = switchTo,
            )
            PublicMode.ForgotPassword -> EmailLinkContent(
                email = email,
                onEmailChange = { email = it },
                isLoading = isLoading,
                emailLabel = Singletons.lambda23,
                onSend = onForgotPassword,
                sendText = { Text(text = stringResource(R.string.auth_send_reset_link)) },
                backText = Singletons.lambda24,
                onBack = { switchTo(PublicMode.Login) },
            )
            PublicMode.ResendVerification -> EmailLinkContent(
                email = email,
                onEmailChange = { email = it },
                isLoading = isLoading,
                emailLabel = Singletons.lambda25,
                onSend = onResendVerification,
                sendText = Singletons.lambda22,
                backText = Singletons.lambda26,
                onBack = { switchTo(PublicMode.Login) },
            )
        }
        if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        errorMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        message?.let { Text(text = it, color = MaterialTheme.colorScheme.primary) }
    }
}

@Composable
private fun ColumnScope.LandingContent(switchTo: (PublicMode) -> Unit) {
    GTQTableScene(
        modifier = Modifier.fillMaxWidth().height(180.dp),
        description = stringResource(R.string.app_name),
    )
    Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
    Button(
        onClick = { switchTo(PublicMode.Register) },
        modifier = Modifier.fillMaxWidth(),
        content = Singletons.lambda3,
    )
    OutlinedButton(
        onClick = { switchTo(PublicMode.Login) },
        modifier = Modifier.fillMaxWidth(),
        content = Singletons.lambda4,
    )
    GTQCardSurface(modifier = Modifier.fillMaxWidth(), content = Singletons.lambda5)
    GTQCardSurface(modifier = Modifier.fillMaxWidth(), content = Singletons.lambda7)
}

@Composable
private fun ColumnScope.LoginContent(
    email: String,
    onEmailChange: (String) -> Unit,
    isLoading: Boolean,
    onLogin: (String, String) -> Unit,
    onLoginWithPasskey: (Context, String) -> Unit,
    switchTo: (PublicMode) -> Unit,
) {
    val context = LocalContext.current
    var password by rememberSaveable { mutableStateOf("") }
    TextButton(onClick = { switchTo(PublicMode.Landing) }, content = Singletons.lambda2)
    EmailField(email, onEmailChange, Singletons.lambda8)
    PasswordField(password, { password = it }, ComposableSingletons.passwordLabel)
    Button(
        onClick = { onLogin(email.trim(), password) },
        enabled = !isLoading && email.isNotBlank() && password.isNotEmpty(),
        modifier = Modifier.fillMaxWidth(),
        content = Singletons.lambda1,
    )
    OutlinedButton(
        onClick = { onLoginWithPasskey(context, email.trim()) },
        enabled = !isLoading,
        modifier = Modifier.fillMaxWidth(),
        content = Singletons.lambda9,
    )
    TextButton(onClick = { switchTo(PublicMode.ForgotPassword) }, content = Singletons.lambda11)
    TextButton(onClick = { switchTo(PublicMode.ResendVerification) }, content = Singletons.lambda12)
    TextButton(onClick = { switchTo(PublicMode.Register) }, content = Singletons.lambda10)
}

/**
 * After a successful registration the form gives way to the next steps: sign in once the email is
 * confirmed, or have the confirmation link sent again.
 */
@Composable
private fun ColumnScope.RegisterContent(
    email: String,
    onEmailChange: (String) -> Unit,
    isLoading: Boolean,
    registerSucceeded: Boolean,
    onRegister: (String, String, String, String, String, String) -> Unit,
    switchTo: (PublicMode) -> Unit,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    // The legal pages live on the configured server.
    val openLegalPage: (String) -> Unit = { path ->
        scope.launch { uriHandler.openUri(AppSettings(context).baseUrl() + path) }
    }
    TextButton(onClick = { switchTo(PublicMode.Landing) }, content = Singletons.lambda2)
    if (registerSucceeded) {
        Button(
            onClick = { switchTo(PublicMode.Login) },
            modifier = Modifier.fillMaxWidth(),
            content = Singletons.lambda13,
        )
        TextButton(onClick = { switchTo(PublicMode.ResendVerification) }, content = Singletons.lambda14)
        return
    }
    PlainField(firstName, { firstName = it }, Singletons.lambda15)
    PlainField(lastName, { lastName = it }, Singletons.lambda16)
    PlainField(nickname, { nickname = it }, Singletons.lambda17)
    EmailField(email, onEmailChange, Singletons.lambda18)
    PasswordField(password, { password = it }, ComposableSingletons.passwordLabel)
    PasswordField(confirmPassword, { confirmPassword = it }) { Text(text = stringResource(R.string.field_password_confirm)) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { openLegalPage("/terms.php") }, content = Singletons.lambda19)
        TextButton(onClick = { openLegalPage("/privacy.php") }, content = Singletons.lambda20)
    }
    Button(
        onClick = { onRegister(firstName.trim(), lastName.trim(), nickname.trim(), email.trim(), password, confirmPassword) },
        enabled = !isLoading && firstName.isNotBlank() && lastName.isNotBlank() && email.isNotBlank() &&
            password.isNotEmpty() && confirmPassword.isNotEmpty(),
        modifier = Modifier.fillMaxWidth(),
        content = Singletons.lambda6,
    )
    TextButton(onClick = { switchTo(PublicMode.Login) }, content = Singletons.lambda21)
    TextButton(onClick = { switchTo(PublicMode.ResendVerification) }, content = Singletons.lambda22)
}

/**
 * The forgot-password and resend-verification forms: one email field that has a link sent.
 */
@Composable
private fun ColumnScope.EmailLinkContent(
    email: String,
    onEmailChange: (String) -> Unit,
    isLoading: Boolean,
    emailLabel: @Composable () -> Unit,
    onSend: (String) -> Unit,
    sendText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    backText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onBack: () -> Unit,
) {
    EmailField(email, onEmailChange, emailLabel)
    Button(
        onClick = { onSend(email.trim()) },
        enabled = !isLoading && email.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
        content = sendText,
    )
    TextButton(onClick = onBack, content = backText)
}

@Composable
private fun PlainField(value: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun EmailField(value: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun PasswordField(value: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}
