/*
 * Holds one serializable game snapshot of participants, players, turns, standings and the finish
 * outcome, with snake_case JSON keys mapped through SerialName.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only profile and contractVersion have defaults, so they may be absent when decoding; every other
 * property, including the nullable ones, must be present.
 */
@Serializable
data class KniffelState(
    val profile: String = KniffelProfile,
    @SerialName("contract_version") val contractVersion: String = KniffelVersion,
    val revision: String,
    @SerialName("participant_ids") val participantIds: List<Long>,
    @SerialName("finish_state") val finishState: KniffelFinish,
    @SerialName("next_turn") val nextTurn: KniffelNextTurn?,
    val players: List<KniffelPlayer>,
    val turns: List<KniffelTurn>,
    val standings: List<KniffelStanding>,
    @SerialName("winner_id") val winnerId: Long?,
    @SerialName("winner_ids") val winnerIds: List<Long>,
)
