/*
 * Decides whether a session payload may use console-cup scoring, and turns one round of raw
 * per-player text into validated points. supportsConsoleCup checks the profile, version, medium,
 * team flag, contract revision, player ids and standings. consoleCupScores applies the capability
 * limits to the entered values and returns null if any check fails.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.ConsoleCupCapabilities
import de.ralvevel.android.core.model.ConsoleCupProfile
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionPlayer

fun SessionDetailPayload.supportsConsoleCup(): Boolean {
    val capabilities = scoreProfile.consoleCup ?: return false
    val state = consoleCup ?: return false
    if (
        session.scoreProfile != ConsoleCupProfile ||
        scoreProfile.profile != ConsoleCupProfile ||
        !scoreProfile.nativeInput ||
        !capabilities.supported ||
        state.profileVersion != 1 ||
        session.playMedium != "console" ||
        session.isTeamGame ||
        scoreContract.revision.isBlank() ||
        players.size !in capabilities.minParticipants!!..capabilities.maxParticipants!!
    ) {
        return false
    }
    val identifiers = players.map(SessionPlayer::id)
    if (identifiers.distinct().size != players.size || identifiers.any { it <= 0 }) {
        return false
    }
    // Set equality plus the size check requires exactly one standing per player, so a duplicated
    // playerId or an extra standing fails.
    if (
        state.finishState !in setOf("open", "completed", "early", "without_scores") ||
        state.standings.map { it.playerId }.toSet() != identifiers.toSet() ||
        state.standings.size != players.size
    ) {
        return false
    }
    return true
}

fun consoleCupScores(
    raw: Map<Int, String>,
    ids: List<Int>,
    capabilities: ConsoleCupCapabilities,
): Map<Int, Int>? {
    if (!capabilities.supported) return null
    if (ids.distinct().size != ids.size || ids.any { it <= 0 }) return null
    if (ids.size !in capabilities.minParticipants!!..capabilities.maxParticipants!! || raw.keys != ids.toSet()) return null
    return ids.associateWith { id ->
        val value = raw.getValue(id)
        // A return null inside the lambda exits consoleCupScores, so one bad entry rejects the
        // whole map. For example "007" passes as 7, while "", "-5" or a digit string too large for
        // an Int gives null.
        if (value.isEmpty() || value.any { it !in '0'..'9' }) return null
        val points = value.toIntOrNull() ?: return null
        if (points !in capabilities.minPoints!!..capabilities.maxPoints!!) return null
        points
    }
}
