/*
 * Forwards a session-end request to endSession, passing along the payload, the settings, the
 * session and every Compose state holder unchanged. The holders cover the loading and conflict
 * flags, the error text, the score revision, the plain and category score inputs with their
 * autosave status, the Tichu, Wizard, Skyjo and Druids entry state, the cooperative score and the
 * teams payload. Because holders rather than values are passed, endSession can both read and
 * replace their contents, and composables that read them recompose. As a suspend function it must
 * run in a coroutine and stays suspended for as long as endSession does.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.TeamsPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Every argument is passed by name because many holders share a type, such as the several
 * MutableState of Map<Int, String>, so a positional call could swap them silently. The payload is
 * taken first here but passed last.
 */
internal suspend fun runEndSession(
  payload: SessionDetailPayload,
  isLoading: androidx.compose.runtime.MutableState<Boolean>,
  scoreConflict: androidx.compose.runtime.MutableState<Boolean>,
  error: androidx.compose.runtime.MutableState<String?>,
  settings: AppSettings,
  scoreRevision: androidx.compose.runtime.MutableState<String?>,
  session: PlaySession,
  detail: androidx.compose.runtime.MutableState<SessionDetailPayload?>,
  scoreInputs: androidx.compose.runtime.MutableState<Map<Int, String>>,
  categoryInputs: androidx.compose.runtime.MutableState<Map<String, String>>,
  lastSavedCategoryInputs: androidx.compose.runtime.MutableState<Map<String, String>>,
  categoryAutosaveStatus: androidx.compose.runtime.MutableState<CategoryAutosaveStatus?>,
  tichuOneTwo: androidx.compose.runtime.MutableState<String?>,
  tichuTeamACards: androidx.compose.runtime.MutableState<Int>,
  tichuCalls: androidx.compose.runtime.MutableState<Map<Int, String>>,
  selectedWinnerId: androidx.compose.runtime.MutableState<Int?>,
  tichuStarterPlayerId: androidx.compose.runtime.MutableState<Int?>,
  wizardBids: androidx.compose.runtime.MutableState<Map<Int, String>>,
  wizardTricks: androidx.compose.runtime.MutableState<Map<Int, String>>,
  skyjoFinisherId: androidx.compose.runtime.MutableState<Int?>,
  druidsFiveColors: androidx.compose.runtime.MutableState<Map<Int, Boolean>>,
  cooperativeScore: androidx.compose.runtime.MutableState<String>,
  teamsPayload: androidx.compose.runtime.MutableState<TeamsPayload?>,
): Unit = endSession(
  isLoading = isLoading,
  scoreConflict = scoreConflict,
  error = error,
  settings = settings,
  scoreRevision = scoreRevision,
  session = session,
  detail = detail,
  scoreInputs = scoreInputs,
  categoryInputs = categoryInputs,
  lastSavedCategoryInputs = lastSavedCategoryInputs,
  categoryAutosaveStatus = categoryAutosaveStatus,
  tichuOneTwo = tichuOneTwo,
  tichuTeamACards = tichuTeamACards,
  tichuCalls = tichuCalls,
  selectedWinnerId = selectedWinnerId,
  tichuStarterPlayerId = tichuStarterPlayerId,
  wizardBids = wizardBids,
  wizardTricks = wizardTricks,
  skyjoFinisherId = skyjoFinisherId,
  druidsFiveColors = druidsFiveColors,
  cooperativeScore = cooperativeScore,
  teamsPayload = teamsPayload,
  payload = payload,
)
