/*
 * Holds the outcome and optional message text of each of four beta checks; every outcome starts as
 * Pending and every text as null.
 */
package de.ralvevel.android.features.more

internal data class BetaDiagnosticState(
    val appVersion: BetaCheckState = BetaCheckState.Pending,
    val security: BetaCheckState = BetaCheckState.Pending,
    val push: BetaCheckState = BetaCheckState.Pending,
    val assetLinks: BetaCheckState = BetaCheckState.Pending,
    val appVersionText: String? = null,
    val securityText: String? = null,
    val pushText: String? = null,
    val assetLinksText: String? = null,
) {
    /**
     * Counts only checks in Pass, so Warning gives no credit: Pass, Warning, Pass and Fail give 2,
     * and the range is 0 to 4.
     */
    val releaseReadyCount: Int
        get() = listOf(appVersion, security, push, assetLinks).count { it == BetaCheckState.Pass }
}
