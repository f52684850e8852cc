/*
 * Wraps saveRound in a suspend function with the same inputs, so callers can save a round through
 * one named action. The shared state arrives as Compose MutableState holders. They cover loading,
 * conflict, error and revision flags, plus the per-game inputs for Tichu, Wizard, Skyjo, Druids,
 * category and cooperative scoring.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Takes twenty-two parameters and forwards every one as is, with no checks or defaults added here.
 * Being suspend, it runs within the caller's coroutine and returns only once saveRound returns.
 */
internal suspend fun roundSaveAction(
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
    wizardBids: MutableState<Map<Int, String>>,
    wizardTricks: MutableState<Map<Int, String>>,
    skyjoFinisherId: MutableState<Int?>,
    druidsFiveColors: MutableState<Map<Int, Boolean>>,
    cooperativeScore: MutableState<String>,
) {
    // Named arguments bind each holder to the saveRound parameter of the same name. Passing
    // payload last, unlike its first place in this signature, changes no binding.
    saveRound(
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
        wizardBids = wizardBids,
        wizardTricks = wizardTricks,
        skyjoFinisherId = skyjoFinisherId,
        druidsFiveColors = druidsFiveColors,
        cooperativeScore = cooperativeScore,
        payload = payload,
    )
}
