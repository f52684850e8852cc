/*
 * Holds one competition season's data as a serializable model; every property has a default, so
 * JSON missing any key still decodes.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake-case keys map to camelCase properties. Only champion is nullable, and it defaults to null
 * rather than an empty value.
 */
@Serializable
data class CompetitionPayload(
    @SerialName("season_name")
    val seasonName: String = "",
    val summary: CompetitionSummary = CompetitionSummary(),
    val champion: CompetitionWinLeader? = null,
    val challenges: List<CompetitionChallenge> = emptyList(),
    @SerialName("win_leaders")
    val winLeaders: List<CompetitionWinLeader> = emptyList(),
    @SerialName("score_leaders")
    val scoreLeaders: List<CompetitionScoreLeader> = emptyList(),
    @SerialName("most_played_games")
    val mostPlayedGames: List<CompetitionGameLeader> = emptyList(),
    val activity: List<StatsActivityPoint> = emptyList()
)
