package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kniffel turn with its scoring breakdown.
 */
@Serializable
data class KniffelTurn(
    @SerialName("turn_id")
    val turnId: String,
    @SerialName("turn_index")
    val turnIndex: Int,
    @SerialName("round_number")
    val roundNumber: Int,
    @SerialName("player_id")
    val playerId: Long,
    val dice: List<Int>,
    val category: KniffelCategory,
    val mode: KniffelMode,
    @SerialName("field_points")
    val fieldPoints: Int,
    @SerialName("repeat_bonus")
    val repeatBonus: Int,
    @SerialName("five_kind")
    val fiveKind: Boolean
)
