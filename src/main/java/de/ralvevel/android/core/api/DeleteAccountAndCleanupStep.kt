/*
 * Forwards all three credentials to deleteAccount, passing the two-factor code by name.
 */
package de.ralvevel.android.core.api

internal suspend fun RalveVelApi.deleteAccountAndCleanupStep(
    baseUrl: String,
    password: String,
    confirmation: String,
    twoFactorCode: String,
) {
    deleteAccount(baseUrl, password, confirmation, twoFactorCode = twoFactorCode)
}
