/*
 * Hosts the app's single Compose tree, feeding the state of the activity-scoped AppState view
 * model into the theme and RootRouter and wiring each user action back to a method reference on
 * that view model. Every intent, whether it launches the activity or arrives later, has its data
 * URI passed to the view model. On debuggable builds it can also start a login from intent extras.
 * The view model outlives configuration changes, while onCreate runs again on recreation with the
 * same intent.
 */
package de.ralvevel.android.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.ralvevel.android.shared.RalveVelTheme

class MainActivity : FragmentActivity() {
    /**
     * viewModels() ties AppState to this activity, so onCreate, onNewIntent and the composition
     * all share one instance across recreation.
     */
    private val appState: AppState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including recreation, so the view model may receive the
        // same URI more than once.
        appState.handleIncomingUri(intent?.data)
        handleDebugLogin(intent)
        setContent {
            // Collection pauses while the lifecycle is below STARTED, and each new state
            // recomposes the whole tree below.
            val state by appState.uiState.collectAsStateWithLifecycle()
            RalveVelTheme(
                themePreference = state.themePreference,
                assistanceMode = state.assistanceMode,
                authenticatedUserId = state.user?.id,
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    RootRouter(
                        state = state,
                        onLogin = appState::login,
                        onForgotPassword = appState::forgotPassword,
                        onRegister = appState::register,
                        onResendVerification = appState::resendVerification,
                        onCompleteEmailChange = appState::completeEmailChange,
                        onLogout = appState::logout,
                        onSetThemePreference = appState::setThemePreference,
                        onSetAssistanceMode = appState::setAssistanceMode,
                        onLoginWithPasskey = appState::loginWithPasskey,
                        onVerifyTwoFactor = appState::verifyTwoFactor,
                        onCheckSession = appState::checkSession,
                        onClearPublicMessage = appState::clearPublicMessage,
                        onDismissAvailableUpdate = appState::dismissAvailableUpdate,
                        onPostponePushPermissionOffer = appState::postponePushPermissionOffer,
                        onCompletePushPermissionOffer = appState::completePushPermissionOffer,
                        onDismissEmailChange = appState::dismissEmailChange,
                        onUnlockLocally = appState::unlockLocally,
                        onDismissSessionDeepLink = appState::dismissSessionDeepLink,
                        onRegisterPasskey = appState::registerPasskey,
                        onUpdateProfile = appState::updateProfile,
                        onUploadProfileAvatar = appState::uploadProfileAvatar,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent, including after recreation, see
        // this one rather than the launch intent.
        setIntent(intent)
        appState.handleIncomingUri(intent.data)
        handleDebugLogin(intent)
    }

    // Debuggable builds only: logs in with credentials passed as intent extras.
    private fun handleDebugLogin(intent: Intent?) {
        // The infix and binds tighter than ==, so this tests the masked flag bit, which is zero on
        // non-debuggable builds.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0 || intent == null) {
            return
        }
        // The email is trimmed but the password is kept as given, so spaces inside a password
        // still count.
        val email = intent.getStringExtra("gtq_debug_email")?.trim().orEmpty()
        val password = intent.getStringExtra("gtq_debug_password").orEmpty()
        // Both values must be non-blank; an email of only spaces trims to empty and skips the
        // login.
        if (email.isNotBlank() && password.isNotBlank()) {
            appState.loginAfterStartupCheck(email, password)
        }
    }
}
