/*
 * Holds the app's top-level screen state as one immutable value; any change means building a copy
 * with new field values.
 */
package de.ralvevel.android.app

import de.ralvevel.android.core.model.AppVersionPayload
import de.ralvevel.android.core.model.RalveVelUser
import de.ralvevel.android.core.service.ThemePreference

/**
 * With no arguments it starts on RootRoute.CheckingSession with no user, no error or message, no
 * pending update and the System theme.
 */
data class RalveVelUiState(
    val route: RootRoute = RootRoute.CheckingSession,
    val user: RalveVelUser? = null,
    val pendingEmailChangeToken: String? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val message: String? = null,
    val registerSucceeded: Boolean = false,
    val availableUpdate: AppVersionPayload? = null,
    val availableUpdateIsRequired: Boolean = false,
    val showPushOffer: Boolean = false,
    val sessionId: Int? = null,
    val assistanceMode: Boolean = false,
    val themePreference: ThemePreference = ThemePreference.System,
)
