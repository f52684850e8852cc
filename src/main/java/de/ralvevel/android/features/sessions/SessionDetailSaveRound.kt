/*
 * Bundles a round payload with the state holders it needs and, when run, forwards them all to
 * saveRound. Because it implements a suspend function type over CoroutineScope, an instance can
 * stand in for a coroutine lambda. The fields keep references to the MutableState holders, so
 * anything saveRound writes reaches those same holders, while current stays the payload reference
 * fixed at construction.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope

// Coroutine body that saves the current round with the captured screen state.
internal class SessionDetailSaveRound(
    private val current: SessionDetailPayload,
    private val resources: Resources,
    private val isLoading: MutableState<Boolean>,
    private val scoreConflict: MutableState<Boolean>,
    private val detail: MutableState<SessionDetailPayload?>,
    private val error: MutableState<String?>,
    private val tichuOneTwo: MutableState<String?>,
    private val tichuTeamACards: MutableState<Int>,
    private val tichuCalls: MutableState<Map<Int, String>>,
    private val appSettings: AppSettings,
    private val scoreRevision: MutableState<String?>,
    private val tichuStarterPlayerId: MutableState<Int?>,
    private val scoreInputs: MutableState<Map<Int, String>>,
    private val selectedWinnerId: MutableState<Int?>,
    private val categoryInputs: MutableState<Map<String, String>>,
    private val lastSavedCategoryInputs: MutableState<Map<String, String>>,
    private val categoryAutosaveStatus: MutableState<CategoryAutosaveStatus?>,
    private val wizardBids: MutableState<Map<Int, String>>,
    private val wizardTricks: MutableState<Map<Int, String>>,
    private val skyjoFinisherId: MutableState<Int?>,
    private val druidsFiveColors: MutableState<Map<Int, Boolean>>,
    private val cooperativeScore: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each call passes the same captured holders and the same payload reference again, so running
     * the instance twice saves against whatever those holders contain at that moment.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Arguments are positional and current goes last. Several arguments share a type, such as
        // tichuCalls, scoreInputs, wizardBids and wizardTricks, so swapping two of them still
        // compiles. The order must match saveRound's parameter list by hand.
        saveRound(resources, isLoading, scoreConflict, detail, error, tichuOneTwo, tichuTeamACards, tichuCalls, appSettings, scoreRevision, tichuStarterPlayerId, scoreInputs, selectedWinnerId, categoryInputs, lastSavedCategoryInputs, categoryAutosaveStatus, wizardBids, wizardTricks, skyjoFinisherId, druidsFiveColors, cooperativeScore, current)
    }
}
