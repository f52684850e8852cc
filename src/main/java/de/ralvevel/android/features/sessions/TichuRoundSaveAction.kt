/*
 * Gives saveTichuRound a suspend wrapper that forwards everything unchanged. It takes the session
 * payload, resources and settings, the Compose state holders for Tichu input (calls, team A cards,
 * one-two, starter), and the score, winner and category fields.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Its seventeen parameters match roundSaveAction's, minus the Wizard, Skyjo, Druids and
 * cooperative holders.
 */
internal suspend fun tichuRoundSaveAction(
    payload: SessionDetailPayload,
    resources: Resources,
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    detail: MutableState<SessionDetailPayload?>,
    error: MutableState<String?>,
    tichuOneTwo: MutableState<String?>,
    tichuTeamACards: MutableState<Int>,
    tichuCalls: MutableState<Map<Int, String>>,
    appSettings: AppSettings,
    scoreRevision: MutableState<String?>,
    tichuStarterPlayerId: MutableState<Int?>,
    scoreInputs: MutableState<Map<Int, String>>,
    selectedWinnerId: MutableState<Int?>,
    categoryInputs: MutableState<Map<String, String>>,
    lastSavedCategoryInputs: MutableState<Map<String, String>>,
    categoryAutosaveStatus: MutableState<CategoryAutosaveStatus?>,
) {
    // The holders are shared references, so any update the callee makes reaches the caller's UI
    // state without a return value. This function itself returns Unit.
    saveTichuRound(
        resources = resources,
        isLoading = isLoading,
        scoreConflict = scoreConflict,
        detail = detail,
        error = error,
        tichuOneTwo = tichuOneTwo,
        tichuTeamACards = tichuTeamACards,
        tichuCalls = tichuCalls,
        appSettings = appSettings,
        scoreRevision = scoreRevision,
        tichuStarterPlayerId = tichuStarterPlayerId,
        scoreInputs = scoreInputs,
        selectedWinnerId = selectedWinnerId,
        categoryInputs = categoryInputs,
        lastSavedCategoryInputs = lastSavedCategoryInputs,
        categoryAutosaveStatus = categoryAutosaveStatus,
        payload = payload,
    )
}
