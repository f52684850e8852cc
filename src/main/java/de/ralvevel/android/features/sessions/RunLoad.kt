/*
 * Forwards a session load to load with all twenty-two arguments in the same order, so any write
 * load makes through a holder lands in state the caller owns.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.TeamsPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * As a suspend function it must run inside a coroutine, and its result type is whatever load
 * returns. Arguments match by position, and several holders share a type (scoreInputs, tichuCalls,
 * wizardBids and wizardTricks are all MutableState<Map<Int, String>>), so swapping two still
 * compiles but routes values into the wrong state; keep this list aligned with load's.
 */
internal suspend fun runLoad(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    initialSession: PlaySession,
    detail: MutableState<SessionDetailPayload?>,
    scoreRevision: MutableState<String?>,
    scoreConflict: MutableState<Boolean>,
    scoreInputs: MutableState<Map<Int, String>>,
    categoryInputs: MutableState<Map<String, String>>,
    lastSavedCategoryInputs: MutableState<Map<String, String>>,
    categoryAutosaveStatus: MutableState<CategoryAutosaveStatus?>,
    tichuOneTwo: MutableState<String?>,
    tichuTeamACards: MutableState<Int>,
    tichuCalls: MutableState<Map<Int, String>>,
    selectedWinnerId: MutableState<Int?>,
    tichuStarterPlayerId: MutableState<Int?>,
    wizardBids: MutableState<Map<Int, String>>,
    wizardTricks: MutableState<Map<Int, String>>,
    skyjoFinisherId: MutableState<Int?>,
    druidsFiveColors: MutableState<Map<Int, Boolean>>,
    cooperativeScore: MutableState<String>,
    teamsPayload: MutableState<TeamsPayload?>
) = load(isLoading, error, appSettings, initialSession, detail, scoreRevision, scoreConflict, scoreInputs, categoryInputs, lastSavedCategoryInputs, categoryAutosaveStatus, tichuOneTwo, tichuTeamACards, tichuCalls, selectedWinnerId, tichuStarterPlayerId, wizardBids, wizardTricks, skyjoFinisherId, druidsFiveColors, cooperativeScore, teamsPayload)
