/*
 * Serializable player record; player_id and five_kind_count map to snake_case keys, while other
 * properties keep their own names.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KniffelPlayer(
    @SerialName("player_id") val playerId: Long,
    val filled: Int,
    @SerialName("five_kind_count") val fiveKindCount: Int,
    val fields: List<KniffelField>,
    val totals: KniffelTotals,
)
