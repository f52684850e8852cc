/*
 * Thin suspend entry points for a session detail screen: each function forwards its arguments,
 * reordered, to a same-named helper without the Action suffix and adds no logic of its own. The
 * screen's MutableState holders are passed by reference, so whatever the helper writes into
 * loading, error, detail or team state is seen wherever the caller reads them. Each wrapper
 * suspends until its helper returns.
 */
package de.ralvevel.android.features.sessions

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.Team
import de.ralvevel.android.core.model.TeamsPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Takes payload and round first, but deleteRound receives them last, after all the state holders,
 * including the score and category input maps.
 */
internal suspend fun deleteRoundAction(
    payload: SessionDetailPayload,
    round: ScoreRound,
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    detail: MutableState<SessionDetailPayload?>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    scoreRevision: MutableState<String?>,
    scoreInputs: MutableState<Map<Int, String>>,
    categoryInputs: MutableState<Map<String, String>>,
    lastSavedCategoryInputs: MutableState<Map<String, String>>,
    categoryAutosaveStatus: MutableState<CategoryAutosaveStatus?>,
    resources: android.content.res.Resources
) {
    deleteRound(isLoading, scoreConflict, detail, error, appSettings, scoreRevision, scoreInputs, categoryInputs, lastSavedCategoryInputs, categoryAutosaveStatus, resources, payload, round)
}

internal suspend fun saveCategoryScoresAction(
    payload: SessionDetailPayload,
    resources: android.content.res.Resources,
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    detail: MutableState<SessionDetailPayload?>,
    categoryInputs: MutableState<Map<String, String>>,
    categoryAutosaveStatus: MutableState<CategoryAutosaveStatus?>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    scoreRevision: MutableState<String?>,
    lastSavedCategoryInputs: MutableState<Map<String, String>>
) {
    // showAllSaved is the only argument set here rather than forwarded: it is fixed to true for
    // every call through this wrapper.
    saveCategoryScores(resources, isLoading, scoreConflict, detail, categoryInputs, categoryAutosaveStatus, error, appSettings, scoreRevision, lastSavedCategoryInputs, payload, showAllSaved = true)
}

internal suspend fun createTeamAction(
    payload: SessionDetailPayload,
    name: String,
    color: String,
    emoji: String,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    teamsPayload: MutableState<TeamsPayload?>
) {
    createTeam(isLoading, error, appSettings, teamsPayload, payload, name, color, emoji)
}

/**
 * Unlike createTeamAction, no session payload is passed; the helper works only from the team, the
 * id list and the shared state.
 */
internal suspend fun assignTeamAction(
    team: Team,
    ids: List<Int>,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    teamsPayload: MutableState<TeamsPayload?>
) {
    assignTeam(isLoading, error, appSettings, teamsPayload, team, ids)
}

/**
 * Also needs a Context, which is forwarded along with the Uri and the team.
 */
internal suspend fun uploadTeamImageAction(
    team: Team,
    uri: Uri,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    appSettings: AppSettings,
    teamsPayload: MutableState<TeamsPayload?>
) {
    uploadTeamImage(isLoading, error, context, appSettings, teamsPayload, team, uri)
}
