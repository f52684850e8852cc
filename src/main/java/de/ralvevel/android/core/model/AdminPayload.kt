/*
 * Bundles admin summary, system details, users, games, sessions and log lines into one
 * serializable value.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key decodes to an empty list or default object.
 */
@Serializable
data class AdminPayload(
    val summary: AdminSummary = AdminSummary(),
    val system: AdminSystem = AdminSystem(),
    val users: List<AdminUser> = emptyList(),
    val games: List<AdminGame> = emptyList(),
    val sessions: List<AdminSession> = emptyList(),
    val logs: List<String> = emptyList(),
)
