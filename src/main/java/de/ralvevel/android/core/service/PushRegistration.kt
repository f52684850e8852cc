/*
 * Turns push notifications on and off, keeping the messaging client, stored settings and a
 * caller's register callback in step. Public overloads bind AppSettings members and delegate to
 * internal overloads that take plain functions. Enable saves the flag, fetches and stores a token,
 * then registers it as enabled; disable reports the stored token as disabled, then clears
 * everything.
 */
package de.ralvevel.android.core.service

class PushRegistration(
    private val messaging: PushMessagingClient = FirebasePushMessagingClient(),
) {
    suspend fun enable(
        settings: AppSettings,
        register: suspend (token: String, enabled: Boolean) -> Unit,
    ): String = enable(
        setEnabled = settings::setPushNotificationsEnabled,
        setToken = settings::setPushDeviceToken,
        register = register,
    )

    /**
     * Steps run strictly in order with no rollback: if token() throws, the enabled flag is already
     * saved as true but no token is stored or registered.
     */
    internal suspend fun enable(
        setEnabled: suspend (Boolean) -> Unit,
        setToken: suspend (String) -> Unit,
        register: suspend (token: String, enabled: Boolean) -> Unit,
    ): String {
        messaging.autoInitEnabled = true
        setEnabled(true)
        val token = messaging.token()
        setToken(token)
        register(token, true)
        return token
    }

    suspend fun disable(
        settings: AppSettings,
        register: suspend (token: String, enabled: Boolean) -> Unit,
    ) {
        disable(
            currentToken = settings::pushDeviceToken,
            setEnabled = settings::setPushNotificationsEnabled,
            setToken = settings::setPushDeviceToken,
            register = register,
        )
    }

    internal suspend fun disable(
        currentToken: suspend () -> String?,
        setEnabled: suspend (Boolean) -> Unit,
        setToken: suspend (String?) -> Unit,
        register: suspend (token: String, enabled: Boolean) -> Unit,
    ) {
        // Every step is best-effort: all of them run, and the first failure
        // is rethrown at the end.
        var firstError: Throwable? = null
        // A failed read or a null token skips only the unregister call; the remaining steps still
        // run.
        val currentValue = runCatching { currentToken() }.onFailure { firstError = it }.getOrNull()
        currentValue?.let { token ->
            runCatching { register(token, false) }.onFailure { if (firstError == null) firstError = it }
        }
        runCatching { messaging.deleteToken() }.onFailure { if (firstError == null) firstError = it }
        runCatching { messaging.autoInitEnabled = false }.onFailure { if (firstError == null) firstError = it }
        runCatching { setToken(null) }.onFailure { if (firstError == null) firstError = it }
        runCatching { setEnabled(false) }.onFailure { if (firstError == null) firstError = it }
        // Failures after the first are dropped.
        firstError?.let { throw it }
    }

}
