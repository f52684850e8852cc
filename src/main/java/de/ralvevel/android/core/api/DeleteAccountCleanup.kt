package de.ralvevel.android.core.api

/** Bumps the account epoch, runs the local cleanup and always clears the cookies of the API host. */
internal suspend fun RalveVelApi.deleteAccountCleanup(
    cleanLocal: suspend () -> Unit,
    baseUrl: String
) {
    // The epoch is bumped before cleanup, so it changes even if cleanLocal throws. The finally
    // block clears cookies either way.
    mutableAccountEpoch.value += 1
    try {
        cleanLocal()
    } finally {
        makeUrl("api/v1/me/delete.php", baseUrl).host?.let { clearCookiesForHost(it) }
    }
}
