/*
 * Serializable record of one Kniffel entry, with a nullable player id, dice defaulting to five
 * nulls, an optional category and a mode defaulting to score.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.KniffelCategory
import de.ralvevel.android.core.model.KniffelMode
import kotlinx.serialization.Serializable

@Serializable
data class KniffelInput(
    val playerId: Long?,
    val dice: List<Int?> = List(5) { null },
    val category: KniffelCategory? = null,
    val mode: KniffelMode = KniffelMode.score,
)
