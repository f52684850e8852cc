package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.KniffelFieldStatus
import de.ralvevel.android.core.model.KniffelState

// Overview section: lists the standings, each player's totals and, for the expanded player, the score fields.
@Composable
private fun KniffelOverview(state: KniffelState, names: Map<Long, String>) {
    val resources = LocalResources.current
    // Saveable so the expanded player survives recreation; null means no list is open, and only
    // one player can be open at a time.
    var fieldPlayer by rememberSaveable { mutableStateOf<Long?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            resources.getString(R.string.score_sheet_overview),
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
        // Rows follow the order of the standings, not of players.
        state.standings.forEach { standing ->
            val player = state.players.first { it.playerId == standing.playerId }
            val totals = player.totals
            OutlinedButton(
                // Toggles the field list of this player.
                onClick = { fieldPlayer = if (fieldPlayer == player.playerId) null else player.playerId },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                // The argument order must match the placeholders of the plural resource; an
                // unknown name falls back to the raw player id.
                Text(
                    resources.getQuantityString(
                        R.plurals.score_points_13_fields_rank,
                        scorePluralQuantity(totals.total),
                        names[player.playerId] ?: player.playerId,
                        totals.total,
                        player.filled,
                        standing.rank,
                    ),
                )
            }
            Text(
                resources.getString(
                    R.string.score_upper_section_bonus_lower_section_extra_bonuses,
                    totals.upper,
                    totals.upperBonus,
                    totals.lower,
                    totals.repeatBonus,
                    totals.total,
                ),
            )
            if (fieldPlayer == player.playerId) {
                player.fields.forEach { field ->
                    val categoryName = field.category.label(resources)
                    val value = when (field.status) {
                        KniffelFieldStatus.open -> resources.getString(R.string.score_open_field)
                        // A crossed field shows the zero text, whatever its points hold; every
                        // other status than open is shown as its points.
                        KniffelFieldStatus.crossed -> resources.getString(R.string.score_crossed_zero)
                        else -> resources.getQuantityString(
                            R.plurals.score_points_kniffelcontent_text,
                            scorePluralQuantity(field.points),
                            field.points,
                        )
                    }
                    Text(resources.getString(R.string.score_title_value, categoryName, value))
                }
            }
        }
    }
}
