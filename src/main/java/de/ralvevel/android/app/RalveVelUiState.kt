package de.ralvevel.android.app

import de.ralvevel.android.core.model.AppVersionPayload
import de.ralvevel.android.core.model.RalveVelUser
import de.ralvevel.android.core.service.ThemePreference

/**
 * Defaults describe the state before any session check: route is CheckingSession, no user or
 * messages, and the theme follows the system setting.
 */
data class RalveVelUiState(
    val route: RootRoute = RootRoute.CheckingSession,
    val user: RalveVelUser? = null,
    val pendingEmailChangeToken: String? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val registrationCompleted: Boolean = false,
    val availableUpdate: AppVersionPayload? = null,
    val availableUpdateIsRequired: Boolean = false,
    val shouldOfferPushPermission: Boolean = false,
    val pendingSessionId: Int? = null,
    val assistanceMode: Boolean = false,
    val themePreference: ThemePreference = ThemePreference.System,
)
