/*
 * Carries out the network actions of the session detail screen and writes every result into state
 * holders the caller owns. load fetches the session, takes its revision and resets all inputs.
 * saveRound, saveTichuRound, saveCategoryScores and deleteRound validate locally, then run through
 * writeScores, which sends the known revision, stores the answer and reconciles the category
 * inputs with typing done during the request. Round inputs are cleared only after a successful
 * write, so a failed one can be retried. Transfers and team edits go through the smaller helpers
 * transfer and teamWrite, which replace only the detail or the teams payload.
 */
package de.ralvevel.android.features.sessions

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.api.RalveVelApiException
import de.ralvevel.android.core.api.addScoreRound
import de.ralvevel.android.core.api.saveScoreSheet
import de.ralvevel.android.core.model.CategoryScoreSheet
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.Team
import de.ralvevel.android.core.model.TeamsPayload
import de.ralvevel.android.core.model.categoryScoreSheet
import de.ralvevel.android.core.scoring.ScoreContract
import de.ralvevel.android.core.scoring.reconcileScoreDraft
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The score writes of the generic session detail. Every write sends the revision the sheet was
// read at; a 409 marks the sheet as conflicting until it is loaded again.

/** Category inputs are keyed "playerId:categoryId". */
internal fun categoryInputKey(playerId: Int, categoryId: String): String = "$playerId:$categoryId"

/** The raw values the server holds for a sheet, as input texts. */
internal fun CategoryScoreSheet.inputs(): Map<String, String> =
    players.flatMap { player -> player.values.map { (category, value) -> categoryInputKey(player.playerId, category) to value.toString() } }
        .toMap()

/** Loads the session (and its teams for a team game) and resets every round input. */
internal suspend fun load(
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
    teamsPayload: MutableState<TeamsPayload?>,
) {
    // The loading flag is set before the request so the editors disable their inputs, and any old
    // error is cleared.
    isLoading.value = true
    error.value = null
    try {
        val base = appSettings.baseUrl()
        val payload = RalveVelApi.shared.sessionDetail(base, initialSession.id)
        val sheet = payload.categoryScoreSheet?.inputs().orEmpty()
        // The teams are fetched before any state is written, so a failure in either request leaves
        // the previous detail, revision and inputs untouched and only shows the error.
        teamsPayload.value = if (payload.session.isTeamGame) RalveVelApi.shared.teams(base, initialSession.id) else null
        detail.value = payload
        // The new revision is kept for the next write, and the conflict flag is cleared because
        // the sheet was just read fresh.
        scoreRevision.value = payload.scoreContract.revision
        scoreConflict.value = false
        categoryInputs.value = sheet
        // The inputs and the saved baseline both start as the server's values, so the next
        // reconcile sees nothing as locally typed.
        lastSavedCategoryInputs.value = sheet
        categoryAutosaveStatus.value = CategoryAutosaveStatus.Idle
        clearRoundInputs(scoreInputs, selectedWinnerId, tichuStarterPlayerId, wizardBids, wizardTricks, skyjoFinisherId, druidsFiveColors, cooperativeScore)
        tichuOneTwo.value = null
        // By default team A has 50 card points, and per TichuRoundEditor team B gets the remaining
        // 50.
        tichuTeamACards.value = 50
        tichuCalls.value = emptyMap()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        error.value = failure.localizedMessage
    } finally {
        isLoading.value = false
    }
}

/**
 * Records one round of a points profile. What is sent depends on the profile: Wizard sends bids and
 * tricks, Skyjo the finisher, Druids the fifth-domain player, the cooperative counter one score;
 * every other profile sends points per player (Rummikub: the rest racks) and, where the profile asks
 * for one, the winner.
 */
internal suspend fun saveRound(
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
    payload: SessionDetailPayload,
) {
    // Tichu is recognised by either the session's profile or the payload's profile data, and it
    // takes its own path.
    if (payload.session.scoreProfile == TichuProfile || payload.scoreProfile.profile == TichuProfile) {
        saveTichuRound(
            resources, isLoading, scoreConflict, detail, error, tichuOneTwo, tichuTeamACards, tichuCalls, appSettings,
            scoreRevision, tichuStarterPlayerId, scoreInputs, selectedWinnerId, categoryInputs, lastSavedCategoryInputs,
            categoryAutosaveStatus, payload,
        )
        return
    }
    val meta = payload.scoreProfile
    val ids = payload.players.map { it.id }
    // This is the round being entered: with three rounds saved it is round 4, the number Wizard's
    // validation checks.
    val roundNumber = payload.rounds.size + 1
    // Only the texts of the profile's own inputs are checked; stale inputs of other profiles are
    // ignored.
    val numbers = when (meta.profile) {
        "wizard" -> wizardBids.value.values + wizardTricks.value.values
        "coop_counter" -> listOf(cooperativeScore.value)
        else -> scoreInputs.value.values
    }
    // The first failing check supplies the message. The Wizard check and the JSON builders below
    // convert text with toInt, which throws on non-numeric text, so they rely on the whole-number
    // check having passed.
    val invalid = when {
        ScoreContract.hasInvalidIntegerDraft(numbers) -> resources.getString(R.string.sessions_whole_numbers)
        // Through number(), a blank bid or trick count is taken as 0.
        meta.profile == "wizard" && !ScoreContract.validateWizardRound(roundNumber, ids.associateWith { wizardBids.value.number(it) }, ids.associateWith { wizardTricks.value.number(it) }).isValid ->
            resources.getString(R.string.sessions_wizard_tricks_mismatch, roundNumber)
        // A blank coop score is rejected here because the builder below would call toInt on it.
        meta.profile == "coop_counter" && cooperativeScore.value.isBlank() -> resources.getString(R.string.sessions_coop_score_missing)
        (meta.requiresWinner || meta.profile == "rummikub") && selectedWinnerId.value == null -> resources.getString(R.string.sessions_winner_missing)
        (meta.requiresFinisher || meta.profile == "skyjo") && skyjoFinisherId.value == null -> resources.getString(R.string.sessions_finisher_missing)
        else -> null
    }
    // On invalid input nothing is sent and all inputs stay as typed.
    if (invalid != null) {
        error.value = invalid
        return
    }
    // The starter is the one chosen explicitly, otherwise nextStarterId's choice; the field is
    // left out when both are null.
    val fields = buildJsonObject {
        (tichuStarterPlayerId.value ?: nextStarterId(payload))?.let { put("starter_player_id", it) }
        when (meta.profile) {
            "wizard" -> {
                // Every player gets an entry, and blank inputs are sent as 0.
                put("bids", ids.numbersJson(wizardBids.value))
                put("tricks", ids.numbersJson(wizardTricks.value))
            }
            "coop_counter" -> put("cooperative_score", cooperativeScore.value.trim().toInt())
            else -> put("scores", ids.numbersJson(scoreInputs.value))
        }
        // A winner and a finisher are sent whenever one is chosen, even if the profile does not
        // require it.
        selectedWinnerId.value?.let { put("winner_id", it) }
        skyjoFinisherId.value?.let { put("finisher_id", it) }
        // The first player flagged true is sent; the editor keeps at most one flag set.
        druidsFiveColors.value.entries.firstOrNull { it.value }?.let { put("fifth_domain_player_id", it.key) }
    }
    writeScores(isLoading, scoreConflict, detail, error, scoreRevision, categoryInputs, lastSavedCategoryInputs, categoryAutosaveStatus) {
        RalveVelApi.shared.addScoreRound(appSettings.baseUrl(), payload.session.id, it, fields)
    }?.let {
        // The inputs are cleared only when writeScores returns an answer; on failure they stay for
        // a retry.
        clearRoundInputs(scoreInputs, selectedWinnerId, tichuStarterPlayerId, wizardBids, wizardTricks, skyjoFinisherId, druidsFiveColors, cooperativeScore)
    }
}

/** Records one Tichu round: the one-two finish or team A's card points, and each player's call. */
internal suspend fun saveTichuRound(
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
    payload: SessionDetailPayload,
) {
    // No choice counts as "none". The check below demands exactly four players, and without a
    // one-two it demands card points from −25 to 125 in steps of 5: 35 passes, while 37 and 130
    // are rejected. With a one-two any card points pass.
    val oneTwo = tichuOneTwo.value ?: "none"
    // Card points are counted in fives; a one-two finish ignores them.
    if (payload.players.size != 4 || (oneTwo == "none" && (tichuTeamACards.value !in -25..125 || tichuTeamACards.value % 5 != 0))) {
        error.value = resources.getString(R.string.sessions_tichu_invalid)
        return
    }
    val fields = buildJsonObject {
        (tichuStarterPlayerId.value ?: nextStarterId(payload))?.let { put("starter_player_id", it) }
        put("one_two", oneTwo)
        // The card points are sent even with a one-two finish.
        put("team_a_card_points", tichuTeamACards.value)
        // Empty and "none" calls are dropped, and the player ids become string keys: a map of 3 to
        // "tichu_success" and 5 to "none" is sent as {"3": "tichu_success"}.
        put("calls", JsonObject(tichuCalls.value.filterValues { it.isNotEmpty() && it != "none" }.entries.associate { it.key.toString() to JsonPrimitive(it.value) }))
    }
    writeScores(isLoading, scoreConflict, detail, error, scoreRevision, categoryInputs, lastSavedCategoryInputs, categoryAutosaveStatus) {
        RalveVelApi.shared.addScoreRound(appSettings.baseUrl(), payload.session.id, it, fields)
    }?.let {
        // After success the Tichu inputs return to the same defaults that load sets; the Wizard,
        // Druids and coop inputs are left alone.
        tichuOneTwo.value = null
        tichuTeamACards.value = 50
        tichuCalls.value = emptyMap()
        tichuStarterPlayerId.value = null
        scoreInputs.value = emptyMap()
        selectedWinnerId.value = null
    }
}

/**
 * Saves the category sheet. The autosave shows Saved only while nothing was typed during the save;
 * showAllSaved (the explicit save) shows it in any case.
 */
internal suspend fun saveCategoryScores(
    resources: Resources,
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    detail: MutableState<SessionDetailPayload?>,
    categoryInputs: MutableState<Map<String, String>>,
    categoryAutosaveStatus: MutableState<CategoryAutosaveStatus?>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    scoreRevision: MutableState<String?>,
    lastSavedCategoryInputs: MutableState<Map<String, String>>,
    payload: SessionDetailPayload,
    showAllSaved: Boolean = false,
) {
    // This is a snapshot of what gets sent; typing during the request changes categoryInputs but
    // not this value.
    val submitted = categoryInputs.value
    // Invalid text only sets the Failed status: no request is made and error is left untouched.
    if (ScoreContract.hasInvalidIntegerDraft(submitted.values)) {
        categoryAutosaveStatus.value = CategoryAutosaveStatus.Failed(resources.getString(R.string.sessions_whole_numbers))
        return
    }
    // Blank fields are dropped, and each key is split at its first colon into a player id and a
    // category. The inputs 4:ones → "3", 4:twos → " " and 5:ones → "2" give {4: {ones: 3}, 5:
    // {ones: 2}}.
    val values = submitted.filterValues { it.isNotBlank() }.entries
        .groupBy({ it.key.substringBefore(':').toInt() }, { it.key.substringAfter(':') to it.value.trim().toInt() })
        .mapValues { it.value.toMap() }
    categoryAutosaveStatus.value = CategoryAutosaveStatus.Saving
    // Passing the snapshot lets the reconcile tell what was sent apart from what was typed later.
    val saved = writeScores(isLoading, scoreConflict, detail, error, scoreRevision, categoryInputs, lastSavedCategoryInputs, categoryAutosaveStatus, submitted) {
        RalveVelApi.shared.saveScoreSheet(appSettings.baseUrl(), payload.session.id, it, values)
    }
    // A failed write shows the error text. Otherwise Saved is shown when nothing changed since the
    // snapshot or the save was explicit, and Pending when there were new edits.
    categoryAutosaveStatus.value = when {
        saved == null -> CategoryAutosaveStatus.Failed(error.value.orEmpty())
        showAllSaved || categoryInputs.value == lastSavedCategoryInputs.value -> CategoryAutosaveStatus.Saved
        else -> CategoryAutosaveStatus.Pending
    }
}

/** Deletes the newest round; its points go back into the inputs so the round can be entered again. */
internal suspend fun deleteRound(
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
    resources: Resources,
    payload: SessionDetailPayload,
    round: ScoreRound,
) {
    // Only the round with the highest number can be deleted. With no rounds the maximum is null,
    // so every request gets the message.
    if (round.roundNumber != payload.rounds.maxOfOrNull { it.roundNumber }) {
        error.value = resources.getString(R.string.sessions_delete_only_newest)
        return
    }
    writeScores(isLoading, scoreConflict, detail, error, scoreRevision, categoryInputs, lastSavedCategoryInputs, categoryAutosaveStatus) {
        RalveVelApi.shared.deleteRound(appSettings.baseUrl(), payload.session.id, round.id, it)
    }?.let {
        // The deleted round's raw points are put back into the inputs, or its counted points when
        // raw points are missing, keyed by player id: raw 12 with points 0 restores "12".
        scoreInputs.value = round.scores.associate { score -> score.playerId to (score.rawPoints ?: score.points).toString() }
    }
}

/** Ends the session, then loads it again as it stands. */
internal suspend fun endSession(
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    error: MutableState<String?>,
    settings: AppSettings,
    scoreRevision: MutableState<String?>,
    session: PlaySession,
    detail: MutableState<SessionDetailPayload?>,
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
    teamsPayload: MutableState<TeamsPayload?>,
    payload: SessionDetailPayload,
) {
    isLoading.value = true
    error.value = null
    // The error message is set from the failure; the detail stays as it was.
    val ended = runCatching { RalveVelApi.shared.endSession(settings.baseUrl(), payload.session.id) }
        .onFailure { error.value = it.localizedMessage }
    // The loading flag is cleared before the reload, which sets and clears it again by itself.
    isLoading.value = false
    // The session is reloaded only after a successful end, which also resets the revision and
    // every input.
    if (ended.isSuccess) {
        load(
            isLoading, error, settings, session, detail, scoreRevision, scoreConflict, scoreInputs, categoryInputs,
            lastSavedCategoryInputs, categoryAutosaveStatus, tichuOneTwo, tichuTeamACards, tichuCalls, selectedWinnerId,
            tichuStarterPlayerId, wizardBids, wizardTricks, skyjoFinisherId, druidsFiveColors, cooperativeScore, teamsPayload,
        )
    }
}

/** Hands the session's host role to a player with an account. */
internal suspend fun transferHost(
    detail: MutableState<SessionDetailPayload?>,
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    current: SessionDetailPayload,
    playerId: Int,
) = transfer(detail, isLoading, scoreConflict, error) {
    // The answer replaces the detail, and a 409 marks the sheet as conflicting.
    RalveVelApi.shared.transferHost(appSettings.baseUrl(), current.session.id, playerId)
}

/** Hands the scorekeeping (write access) to another user. */
internal suspend fun transferWriter(
    detail: MutableState<SessionDetailPayload?>,
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    current: SessionDetailPayload,
    userId: Int,
) = transfer(detail, isLoading, scoreConflict, error) {
    RalveVelApi.shared.transferWriter(appSettings.baseUrl(), current.session.id, userId)
}

/**
 * Creates a team with the trimmed name and takes the session's new teams payload.
 */
internal suspend fun createTeam(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    teamsPayload: MutableState<TeamsPayload?>,
    payload: SessionDetailPayload,
    name: String,
    color: String,
    emoji: String,
) = teamWrite(isLoading, error, teamsPayload) {
    RalveVelApi.shared.createTeam(appSettings.baseUrl(), payload.session.id, name.trim(), color, emoji)
}

/**
 * Assigns the given player ids to the team and replaces the teams payload with the answer.
 */
internal suspend fun assignTeam(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    teamsPayload: MutableState<TeamsPayload?>,
    team: Team,
    ids: List<Int>,
) = teamWrite(isLoading, error, teamsPayload) {
    RalveVelApi.shared.assignTeamMembers(appSettings.baseUrl(), team.id, ids)
}

/**
 * Uploads the image at uri for the team, passing the context along to the API call, and replaces
 * the teams payload with the answer.
 */
internal suspend fun uploadTeamImage(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    appSettings: AppSettings,
    teamsPayload: MutableState<TeamsPayload?>,
    team: Team,
    uri: Uri,
) = teamWrite(isLoading, error, teamsPayload) {
    RalveVelApi.shared.uploadTeamImage(context, appSettings.baseUrl(), team.id, uri)
}

/**
 * Runs one revisioned write and takes its answer: the new sheet, its revision, and the category
 * inputs reconciled so that typing done since the last save is kept. Returns null on failure.
 */
private suspend fun writeScores(
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    detail: MutableState<SessionDetailPayload?>,
    error: MutableState<String?>,
    scoreRevision: MutableState<String?>,
    categoryInputs: MutableState<Map<String, String>>,
    lastSavedCategoryInputs: MutableState<Map<String, String>>,
    categoryAutosaveStatus: MutableState<CategoryAutosaveStatus?>,
    submitted: Map<String, String> = lastSavedCategoryInputs.value,
    write: suspend (revision: String) -> SessionDetailPayload,
): SessionDetailPayload? {
    isLoading.value = true
    error.value = null
    return try {
        // When no revision is known, an empty string is sent.
        val answer = write(scoreRevision.value.orEmpty())
        // The saved values come from the answer's sheet, or are empty when it has no sheet.
        val saved = answer.categoryScoreSheet?.inputs().orEmpty()
        detail.value = answer
        scoreRevision.value = answer.scoreContract.revision
        scoreConflict.value = false
        // The reconcile gets the current inputs, what was submitted and what the server now holds.
        categoryInputs.value = reconcileScoreDraft(categoryInputs.value, submitted, saved)
        // The baseline moves to the server's values, so later edits are compared against them.
        lastSavedCategoryInputs.value = saved
        // Idle is set only when there is no status yet; an existing status is left for
        // saveCategoryScores to update after the call.
        if (categoryAutosaveStatus.value == null) categoryAutosaveStatus.value = CategoryAutosaveStatus.Idle
        answer
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        // Only a 409 marks a conflict; any other failure only shows its message.
        if (failure is RalveVelApiException && failure.statusCode == 409) scoreConflict.value = true
        error.value = failure.localizedMessage
        // Null signals failure; callers act on success through ?.let.
        null
    } finally {
        isLoading.value = false
    }
}

/**
 * Like writeScores, but it replaces only the detail: the revision and the inputs stay as they
 * were.
 */
private suspend fun transfer(
    detail: MutableState<SessionDetailPayload?>,
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    error: MutableState<String?>,
    write: suspend () -> SessionDetailPayload,
) {
    isLoading.value = true
    error.value = null
    // runCatching catches every Throwable the write throws.
    runCatching { write() }
        .onSuccess {
            detail.value = it
            scoreConflict.value = false
        }
        .onFailure {
            if (it is RalveVelApiException && it.statusCode == 409) scoreConflict.value = true
            error.value = it.localizedMessage
        }
    isLoading.value = false
}

/**
 * A team write replaces only the teams payload on success and has no conflict handling.
 */
private suspend fun teamWrite(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    teamsPayload: MutableState<TeamsPayload?>,
    write: suspend () -> TeamsPayload,
) {
    isLoading.value = true
    error.value = null
    runCatching { write() }
        .onSuccess { teamsPayload.value = it }
        .onFailure { error.value = it.localizedMessage }
    isLoading.value = false
}

/**
 * Resets every round input except the Tichu ones, which the callers reset on their own.
 */
private fun clearRoundInputs(
    scoreInputs: MutableState<Map<Int, String>>,
    selectedWinnerId: MutableState<Int?>,
    starterPlayerId: MutableState<Int?>,
    wizardBids: MutableState<Map<Int, String>>,
    wizardTricks: MutableState<Map<Int, String>>,
    skyjoFinisherId: MutableState<Int?>,
    druidsFiveColors: MutableState<Map<Int, Boolean>>,
    cooperativeScore: MutableState<String>,
) {
    scoreInputs.value = emptyMap()
    selectedWinnerId.value = null
    starterPlayerId.value = null
    wizardBids.value = emptyMap()
    wizardTricks.value = emptyMap()
    skyjoFinisherId.value = null
    druidsFiveColors.value = emptyMap()
    cooperativeScore.value = ""
}

/** A blank entry counts as 0; the text was checked for whole numbers before. */
private fun Map<Int, String>.number(playerId: Int): Int = this[playerId]?.trim()?.takeIf { it.isNotEmpty() }?.toInt() ?: 0

/**
 * Builds a JSON object with every listed player id as a string key, and blanks count as 0: ids 3
 * and 7 with the inputs {3: "12"} give {"3": 12, "7": 0}. Entries for ids not in the list are
 * ignored.
 */
private fun List<Int>.numbersJson(values: Map<Int, String>): JsonObject =
    JsonObject(associate { it.toString() to JsonPrimitive(values.number(it)) })

/**
 * This profile id sends saveRound to saveTichuRound and gives the spec the teams family.
 */
internal const val TichuProfile = "tichu_team_round"
