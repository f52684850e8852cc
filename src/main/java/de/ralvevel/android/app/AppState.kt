/*
 * Holds the app shell's whole UI state in one StateFlow and changes it from network calls, stored
 * settings and incoming links. Each public action launches a coroutine on the view model scope.
 * Most actions set isLoading and clear old messages first, then call the shared API with the base
 * URL read from settings, then copy the result or the error text into the state. The route field
 * picks which root screen shows. Successful sign-ins lead into a push-permission offer and push
 * token registration, and some actions wait until the startup session check has left the
 * CheckingSession route.
 */
package de.ralvevel.android.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.ralvevel.android.BuildConfig
import de.ralvevel.android.R
import de.ralvevel.android.core.api.ApiFailureKind
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.api.RalveVelApiException
import de.ralvevel.android.core.model.AppVersionPayload
import de.ralvevel.android.core.model.RalveVelUser
import de.ralvevel.android.core.model.LoginPayload
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.service.PasskeyService
import de.ralvevel.android.core.service.PushRegistration
import de.ralvevel.android.core.service.ThemePreference
import de.ralvevel.android.core.service.passkeyMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.math.max

class AppState(application: Application) : AndroidViewModel(application) {
    private val api = RalveVelApi.shared
    private val settings = AppSettings(application)
    private val pushRegistration = PushRegistration()
    /**
     * Ignores unknown keys and leaves out null fields. It is used only to turn the passkey
     * options' publicKey object into the JSON string that PasskeyService takes.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /**
     * This is the single source of truth for the screen. Every write goes through update, so
     * coroutines that run at the same time each apply their copy to the latest value instead of
     * overwriting one another.
     */
    private val _uiState = MutableStateFlow(RalveVelUiState())
    val uiState: StateFlow<RalveVelUiState> = _uiState

    init {
        // loadPresentationSettings suspends, so theme and assistance mode are in the state before
        // anything else. checkForAvailableUpdate and checkSession each launch their own coroutine
        // and return at once, so the update check and the session check then run at the same time,
        // not one after the other.
        viewModelScope.launch {
            loadPresentationSettings()
            checkForAvailableUpdate()
            checkSession()
        }
    }

    /**
     * Both values are read before one single update, so observers never see one setting applied
     * without the other.
     */
    private suspend fun loadPresentationSettings() {
        val assistance = settings.assistanceMode()
        val theme = settings.themePreference()
        _uiState.update { it.copy(assistanceMode = assistance, themePreference = theme) }
    }

    /**
     * The state changes at once so the UI reacts before the value is written to settings. The
     * write runs later in its own coroutine. Theme changes below follow the same pattern.
     */
    fun setAssistanceMode(enabled: Boolean) {
        _uiState.update { it.copy(assistanceMode = enabled) }
        viewModelScope.launch { settings.setAssistanceMode(enabled) }
    }

    fun setThemePreference(preference: ThemePreference) {
        _uiState.update { it.copy(themePreference = preference) }
        viewModelScope.launch { settings.setThemePreference(preference) }
    }

    /**
     * Only the message fields and registerSucceeded are reset. Route, user and isLoading stay as
     * they are.
     */
    fun clearPublicMessage() = _uiState.update {
        it.copy(errorMessage = null, message = null, registerSucceeded = false)
    }

    fun checkSession() {
        viewModelScope.launch {
            // Setting CheckingSession here is the signal that loginAfterStartupCheck polls and the
            // account-link handler waits on until it changes.
            _uiState.update { it.copy(route = RootRoute.CheckingSession, errorMessage = null, message = null) }
            runCatching { api.me(settings.baseUrl()) }
                .onSuccess { response ->
                    val user = response.user
                    val biometric = settings.useBiometricUnlock()
                    _uiState.update {
                        // A pending email-change token wins over every other outcome. A
                        // change-email link that arrives during startup therefore keeps its
                        // confirm screen. If the biometric unlock setting is on, a valid session
                        // lands on the lock screen instead of the main screen.
                        val route = when {
                            it.pendingEmailChangeToken != null -> RootRoute.EmailChangeConfirm
                            biometric -> RootRoute.BiometricLock
                            else -> RootRoute.Authenticated
                        }
                        it.copy(route = route, user = user)
                    }
                    considerOfferingPushPermission(user)
                }
                .onFailure { error ->
                    val unauthorized = (error as? RalveVelApiException)?.kind == ApiFailureKind.Unauthorized
                    _uiState.update {
                        val route = when {
                            it.pendingEmailChangeToken != null -> RootRoute.EmailChangeConfirm
                            unauthorized -> RootRoute.PublicLanding
                            else -> RootRoute.ConnectionError
                        }
                        it.copy(
                            route = route,
                            user = if (unauthorized) null else it.user,
                            errorMessage = if (unauthorized) null else error.localizedMessage ?: getApplication<Application>().getString(R.string.shell_connection_failed),
                        )
                    }
                }
        }
    }

    fun checkForAvailableUpdate() {
        viewModelScope.launch {
            // A failed version request is ignored and leaves the update fields as they were.
            runCatching { api.appVersion(settings.baseUrl()) }
                .onSuccess { version ->
                    _uiState.update {
                        // availableUpdate is null unless isUpdateAvailable accepts the payload. A
                        // required update always passes that check, so availableUpdateIsRequired
                        // true always comes with a non-null availableUpdate.
                        it.copy(
                            availableUpdate = version.takeIf(::isUpdateAvailable),
                            availableUpdateIsRequired = version.isRequiredUpdate(),
                        )
                    }
                }
        }
    }

    /**
     * The response goes through applyLoginPayload, which decides between the two-factor step,
     * signed in, or an error. On failure errorMessage is set to localizedMessage, which may be
     * null.
     */
    fun login(email: String, password: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, message = null, registerSucceeded = false) }
            runCatching { api.login(email, password, settings.baseUrl()) }
                .onSuccess { response ->
                    applyLoginPayload(response, getApplication<Application>().getString(R.string.auth_login_incomplete))
                }
                .onFailure { error -> _uiState.update { current -> current.copy(isLoading = false, errorMessage = error.localizedMessage, message = null) } }
        }
    }

    fun loginAfterStartupCheck(email: String, password: String) {
        viewModelScope.launch {
            // Wait for the startup session check to finish before logging in.
            repeat(100) {
                if (_uiState.value.route != RootRoute.CheckingSession) {
                    login(email, password)
                    return@launch
                }
                // The route is polled every 250 ms for at most 100 rounds, about 25 seconds, and
                // then login runs anyway. If the check ends after 600 ms, the rounds at 0, 250 and
                // 500 ms still see CheckingSession, and login starts at about 750 ms.
                delay(250)
            }
            login(email, password)
        }
    }

    fun loginWithPasskey(context: Context, email: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, message = null, registerSucceeded = false) }
            // There are three steps in order: ask the server for options for this email, let the
            // platform credential service produce an assertion, then send its parts back. Any
            // failure in any step, including the user cancelling, ends in onFailure and is turned
            // into text by passkeyMessage.
            runCatching {
                val base = settings.baseUrl()
                val service = PasskeyService(context)
                val options = api.beginPasskeyAuthentication(base, email)
                val credential = service.getPasskey(json.encodeToString(JsonObject.serializer(), options.publicKey))
                api.finishPasskeyAuthentication(
                    baseUrl = base,
                    credentialId = credential.credentialId,
                    authenticatorData = credential.authenticatorData,
                    clientDataJson = credential.clientDataJson,
                    signature = credential.signature,
                )
            }.onSuccess { response ->
                applyLoginPayload(response, getApplication<Application>().getString(R.string.auth_passkey_login_incomplete))
            }.onFailure { error -> _uiState.update { current -> current.copy(isLoading = false, errorMessage = error.passkeyMessage(getApplication<Application>()), message = null) } }
        }
    }

    fun verifyTwoFactor(code: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, message = null) }
            runCatching { api.verifyTwoFactor(code, settings.baseUrl()) }
                .onSuccess { response ->
                    val user = response.user
                    // Only a response that carries a user counts as success. Otherwise the
                    // server's message is shown, or auth_two_factor_incomplete if it has none.
                    if (user != null) {
                        _uiState.update { it.copy(route = RootRoute.Authenticated, user = user, isLoading = false) }
                        considerOfferingPushPermission(user)
                    } else {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = response.message ?: getApplication<Application>().getString(R.string.auth_two_factor_incomplete),
                            )
                        }
                    }
                }
                .onFailure { error -> _uiState.update { current -> current.copy(isLoading = false, errorMessage = error.localizedMessage, message = null) } }
        }
    }

    fun register(firstName: String, lastName: String, nickname: String, email: String, password: String, confirmPassword: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, message = null, registerSucceeded = false) }
            runCatching {
                // The fields are sent as a string map, and accept_terms is always "true". Success
                // does not sign in and does not change the route. It only sets the success message
                // and registerSucceeded.
                api.register(
                    mapOf(
                        "first_name" to firstName,
                        "last_name" to lastName,
                        "nickname" to nickname,
                        "email" to email,
                        "password" to password,
                        "password_confirm" to confirmPassword,
                        "accept_terms" to "true",
                    ),
                    settings.baseUrl(),
                )
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = null,
                        message = getApplication<Application>().getString(R.string.auth_register_success),
                        registerSucceeded = true,
                    )
                }
            }.onFailure { error ->
                _uiState.update { current -> current.copy(isLoading = false, errorMessage = error.localizedMessage, message = null, registerSucceeded = false) }
            }
        }
    }

    fun forgotPassword(email: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, message = null) }
            // Success only shows a confirmation message. Route and user do not change.
            // resendVerification below works the same way.
            runCatching { api.forgotPassword(email, settings.baseUrl()) }
                .onSuccess { _uiState.update { it.copy(isLoading = false, message = getApplication<Application>().getString(R.string.auth_forgot_success)) } }
                .onFailure { error -> _uiState.update { current -> current.copy(isLoading = false, errorMessage = error.localizedMessage, message = null) } }
        }
    }

    fun resendVerification(email: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, message = null) }
            runCatching { api.resendVerification(email, settings.baseUrl()) }
                .onSuccess { _uiState.update { it.copy(isLoading = false, message = getApplication<Application>().getString(R.string.auth_resend_success)) } }
                .onFailure { error -> _uiState.update { current -> current.copy(isLoading = false, errorMessage = error.localizedMessage, message = null) } }
        }
    }

    fun handleIncomingUri(uri: Uri?) {
        if (uri == null) return
        // Links are tried in order. A session link only stores sessionId and stops. A change-email
        // link stores its token and opens the confirm screen. Any other account link is verified
        // through the API. A URI that neither parser recognizes changes nothing.
        sessionIdFromDeepLink(uri.toString())?.let { sessionId ->
            _uiState.update { it.copy(sessionId = sessionId) }
            return
        }
        accountDeepLinkFrom(uri.toString())?.let { link ->
            if (link.kind == AccountDeepLinkKind.ChangeEmail) {
                _uiState.update {
                    it.copy(
                        route = RootRoute.EmailChangeConfirm,
                        pendingEmailChangeToken = link.token,
                        errorMessage = null,
                        message = null,
                    )
                }
                return
            }
            viewModelScope.launch {
                // The session check at start clears the messages, so the link's answer waits for its result.
                _uiState.first { it.route != RootRoute.CheckingSession }
                // Whether verification succeeds or fails, the route ends on PublicLanding,
                // whatever route was current before.
                _uiState.update { current -> current.copy(isLoading = true, errorMessage = null, message = null) }
                runCatching { api.verifyEmail(link.token, settings.baseUrl()) }
                    .onSuccess { response ->
                        _uiState.update {
                            current -> current.copy(
                                route = RootRoute.PublicLanding,
                                isLoading = false,
                                message = response.message ?: getApplication<Application>().getString(R.string.auth_email_verified),
                                registerSucceeded = false,
                            )
                        }
                    }
                    .onFailure { error ->
                        _uiState.update { current -> current.copy(route = RootRoute.PublicLanding, isLoading = false, errorMessage = error.localizedMessage) }
                    }
            }
        }
    }

    /**
     * Clears only the stored session id. The rest of the state stays.
     */
    fun dismissSessionDeepLink() = _uiState.update { it.copy(sessionId = null) }

    fun dismissAvailableUpdate() {
        // A required update cannot be dismissed. In that case the call does nothing.
        if (!_uiState.value.availableUpdateIsRequired) {
            _uiState.update { it.copy(availableUpdate = null, availableUpdateIsRequired = false) }
        }
    }

    fun postponePushPermissionOffer() {
        // Without a loaded user there is no id to record the answer under, so nothing happens.
        // Marking the user as asked stops considerOfferingPushPermission from showing the offer to
        // that user again.
        val user = _uiState.value.user ?: return
        viewModelScope.launch {
            settings.setDidAskPushPermission(user.id, true)
            _uiState.update { it.copy(showPushOffer = false) }
        }
    }

    fun completePushPermissionOffer(granted: Boolean) {
        val user = _uiState.value.user ?: return
        viewModelScope.launch {
            settings.setDidAskPushPermission(user.id, true)
            // The answer is stored before the state changes. A grant registers the push token. A
            // denial asks PushRegistration to disable the token on the server, and any failure
            // there is ignored.
            settings.setPushNotificationsEnabled(granted)
            _uiState.update {
                it.copy(
                    showPushOffer = false,
                    errorMessage = if (granted) null else getApplication<Application>().getString(R.string.shell_notifications_denied),
                )
            }
            if (granted) {
                syncPushToken()
            } else {
                runCatching {
                    pushRegistration.disable(settings) { token, enabled ->
                        api.registerPushToken(settings.baseUrl(), token, enabled)
                    }
                }
            }
        }
    }

    /**
     * Leaving the confirm screen goes to Authenticated if a user is loaded, otherwise to
     * PublicLanding. The token is dropped either way.
     */
    fun dismissEmailChange() {
        _uiState.update {
            it.copy(
                route = if (it.user != null) RootRoute.Authenticated else RootRoute.PublicLanding,
                pendingEmailChangeToken = null,
                isLoading = false,
            )
        }
    }

    fun completeEmailChange(newEmail: String, confirmEmail: String) {
        // The token is checked before any coroutine starts. A missing or blank token shows
        // auth_email_change_link_incomplete and never reaches the API.
        val token = _uiState.value.pendingEmailChangeToken.orEmpty()
        if (token.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = getApplication<Application>().getString(R.string.auth_email_change_link_incomplete))
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, message = null) }
            runCatching {
                api.completeEmailChange(
                    baseUrl = settings.baseUrl(),
                    token = token,
                    newEmail = newEmail,
                    confirmEmail = confirmEmail,
                )
            }.onSuccess { response ->
                _uiState.update {
                    // A user in the response replaces the current one. If the response has none,
                    // the current user is kept. If it has no message, the auth_email_changed
                    // string is shown.
                    it.copy(
                        route = RootRoute.Authenticated,
                        user = response.user ?: it.user,
                        pendingEmailChangeToken = null,
                        isLoading = false,
                        errorMessage = null,
                        message = response.message ?: getApplication<Application>().getString(R.string.auth_email_changed),
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = error.localizedMessage, message = null) }
            }
        }
    }

    /**
     * Only picks the route. It makes no network call and does no check of its own.
     */
    fun unlockLocally() = _uiState.update {
        it.copy(route = if (it.user != null) RootRoute.Authenticated else RootRoute.PublicLanding)
    }

    fun registerPasskey(context: Context) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, message = null) }
            // Same three-step pattern as the passkey login, but it creates a credential and sends
            // back the attestation object instead of a signature. The loaded user is not changed
            // on success.
            runCatching {
                val base = settings.baseUrl()
                val service = PasskeyService(context)
                val options = api.beginPasskeyRegistration(base)
                val credential = service.createPasskey(json.encodeToString(JsonObject.serializer(), options.publicKey))
                api.finishPasskeyRegistration(base, credential.credentialId, credential.attestationObject, credential.clientDataJson)
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        message = getApplication<Application>().getString(R.string.profile_passkey_created),
                    )
                }
            }.onFailure { error -> _uiState.update { current -> current.copy(isLoading = false, errorMessage = error.passkeyMessage(getApplication<Application>()), message = null) } }
        }
    }

    fun updateProfile(
        firstName: String,
        lastName: String,
        nickname: String,
        birthdate: String?,
        playfulReferenceNames: Boolean,
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, message = null) }
            // The server's returned user replaces the one in the state. birthdate is passed
            // through as given, including null.
            runCatching {
                api.updateMe(
                    baseUrl = settings.baseUrl(),
                    firstName = firstName,
                    lastName = lastName,
                    nickname = nickname,
                    birthdate = birthdate,
                    playfulReferenceNames = playfulReferenceNames,
                ).user
            }.onSuccess { user ->
                _uiState.update {
                    it.copy(
                        user = user,
                        isLoading = false,
                        message = getApplication<Application>().getString(R.string.profile_saved),
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = error.localizedMessage, message = null) }
            }
        }
    }

    fun uploadProfileAvatar(uri: Uri) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, message = null) }
            runCatching {
                // The application context goes to the API along with the URI. On success the user
                // in the state is replaced by the one in the response.
                api.uploadProfileAvatar(getApplication<Application>(), settings.baseUrl(), uri).user
            }.onSuccess { user ->
                _uiState.update {
                    it.copy(
                        user = user,
                        isLoading = false,
                        message = getApplication<Application>().getString(R.string.profile_avatar_saved),
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = error.localizedMessage, message = null) }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            val base = settings.baseUrl()
            // The push token is disabled before logout, and any failure there is ignored.
            // api.logout runs outside runCatching, so the state reset below runs only after it
            // returns.
            runCatching {
                pushRegistration.disable(settings) { token, enabled ->
                    api.registerPushToken(base, token, enabled)
                }
            }
            api.logout(base)
            _uiState.update {
                // A fresh default state keeps only assistance mode and theme. User, sessionId, the
                // pending token, messages and the update fields all return to their defaults.
                RalveVelUiState(
                    route = RootRoute.PublicLanding,
                    assistanceMode = it.assistanceMode,
                    themePreference = it.themePreference,
                )
            }
        }
    }

    private fun considerOfferingPushPermission(user: RalveVelUser) {
        viewModelScope.launch {
            val context = getApplication<Application>()
            // Before Android 13 no runtime notification permission exists, so it counts as
            // granted. Example: on API 33 with permission denied and no earlier answer, the offer
            // is shown and no token is synced. On API 31 no offer is shown, and the token is
            // synced if pushNotificationsEnabled is set.
            val systemNeedsAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            val systemGranted = !systemNeedsAsk ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            val alreadyAsked = settings.didAskPushPermission(user.id)
            _uiState.update { it.copy(showPushOffer = systemNeedsAsk && !systemGranted && !alreadyAsked) }
            if (!systemGranted) return@launch
            if (settings.pushNotificationsEnabled()) syncPushToken()
        }
    }

    private suspend fun syncPushToken() {
        val base = settings.baseUrl()
        // Failure is not thrown to the caller. It becomes an error message built from
        // shell_push_token_failed with the error's text filled in.
        runCatching {
            pushRegistration.enable(settings) { token, enabled ->
                api.registerPushToken(base, token, enabled)
            }
        }
            .onFailure { error ->
                _uiState.update {
                    current -> current.copy(
                        errorMessage = getApplication<Application>().getString(
                            R.string.shell_push_token_failed,
                            error.localizedMessage,
                        ),
                    )
                }
            }
    }

    /**
     * Counts as available when latestVersion is above VERSION_NAME "1.0.22", or equals it with
     * latestBuild above "23", or when the update is required. For example, "1.0.22" with build
     * "24" is available. "1.0.22" with a null build compares "" (read as 0) against 23 and is not
     * available.
     */
    private fun isUpdateAvailable(version: AppVersionPayload): Boolean =
        compareVersions(version.latestVersion, BuildConfig.VERSION_NAME) > 0 ||
            (compareVersions(version.latestVersion, BuildConfig.VERSION_NAME) == 0 &&
                compareVersions(version.latestBuild.orEmpty(), BuildConfig.VERSION_CODE.toString()) > 0) ||
            version.isRequiredUpdate()

    /**
     * Required when the minimum supported version is above the installed version name, or when
     * forceUpdate is true. A null forceUpdate counts as false.
     */
    private fun AppVersionPayload.isRequiredUpdate(): Boolean =
        compareVersions(minimumSupportedVersion, BuildConfig.VERSION_NAME) > 0 || forceUpdate == true

    /**
     * Compares dot-separated parts as integers from the left and stops at the first difference.
     * Missing and non-numeric parts count as 0. So "1.2" equals "1.2.0", "1.10" is greater than
     * "1.9", and "1.2-beta" equals "1.0". The result is negative, zero or positive, from
     * Int.compareTo.
     */
    private fun compareVersions(left: String, right: String): Int {
        val leftParts = left.split('.').map { it.toIntOrNull() ?: 0 }
        val rightParts = right.split('.').map { it.toIntOrNull() ?: 0 }
        repeat(max(leftParts.size, rightParts.size)) { index ->
            val comparison = leftParts.getOrElse(index) { 0 }.compareTo(rightParts.getOrElse(index) { 0 })
            if (comparison != 0) return comparison
        }
        return 0
    }

    private fun applyLoginPayload(payload: LoginPayload, fallbackMessage: String) {
        // A null requiresTwoFactor counts as false. On the two-factor path the user is cleared,
        // and verifyTwoFactor supplies the user later.
        if (payload.requiresTwoFactor == true) {
            _uiState.update { it.copy(route = RootRoute.TwoFactor, user = null, isLoading = false) }
        } else {
            val user = payload.user
            if (user != null) {
                _uiState.update { it.copy(route = RootRoute.Authenticated, user = user, isLoading = false) }
                considerOfferingPushPermission(user)
            } else {
                // If the payload has neither a two-factor flag nor a user, its message is shown,
                // or the fallback text the caller passed in.
                _uiState.update { it.copy(isLoading = false, errorMessage = payload.message ?: fallbackMessage, message = null) }
            }
        }
    }
}
