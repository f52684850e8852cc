/*
 * Adapts the save-round call so callers pass the current session detail first, while saveRound
 * receives it last, after the resources, settings and state holders.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Apart from moving current to the end, every argument keeps its order, so saveRound works on the
 * caller's own holders. Same-typed holders such as wizardBids and wizardTricks would still compile
 * if swapped, so any change here must follow saveRound's parameter list exactly.
 */
internal suspend fun runSaveRound(
    current: SessionDetailPayload,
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
    cooperativeScore: MutableState<String>
) = saveRound(resources, isLoading, scoreConflict, detail, error, tichuOneTwo, tichuTeamACards, tichuCalls, appSettings, scoreRevision, tichuStarterPlayerId, scoreInputs, selectedWinnerId, categoryInputs, lastSavedCategoryInputs, categoryAutosaveStatus, wizardBids, wizardTricks, skyjoFinisherId, druidsFiveColors, cooperativeScore, current)
