/*
 * Renders a card for choosing how many races a cup lasts. It offers preset buttons for 4, 8, 12
 * and 24, an open option that reports null for no limit, and, while a limit is set, a minus/plus
 * stepper kept between 1 and 99. The function keeps no state of its own: it reads roundLimit and
 * reports every choice through onRoundLimitChange, so the caller must store the new value for the
 * highlighted choice to move.
 */
package de.ralvevel.android.shared

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R

@Composable
fun ConsoleCupStartOptions(
    roundLimit: Int?,
    onRoundLimitChange: (Int?) -> Unit,
    modifier: Modifier = Modifier
) = GTQCardSurface(modifier = modifier) {
    // Resources are read once here in composable scope and handed to displayValue for each preset
    // label.
    val resources = LocalResources.current
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(R.string.cup_length_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.cup_length_detail),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Horizontal scrolling keeps the five choice buttons at full size when the screen is too
        // narrow to fit them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A preset is drawn filled only on an exact match, so a limit of 10 reached with the
            // stepper leaves every preset and the open button outlined.
            listOf(4, 8, 12, 24).forEach { value ->
                if (roundLimit == value) {
                    Button({ onRoundLimitChange(value) }) { Text(displayValue(resources, value)) }
                } else {
                    OutlinedButton({ onRoundLimitChange(value) }) { Text(displayValue(resources, value)) }
                }
            }
            // A null limit is the open cup, so its button is the filled one in that case.
            if (roundLimit == null) {
                Button({ onRoundLimitChange(null) }) { Text(stringResource(R.string.cup_length_open)) }
            } else {
                OutlinedButton({ onRoundLimitChange(null) }) { Text(stringResource(R.string.cup_length_open)) }
            }
        }
        // The stepper needs a number to start from, so with an open cup the user has to pick a
        // preset first.
        if (roundLimit != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The clamp and the disabled state both stop at 1, so from 2 one tap gives 1 and
                // the button then turns off.
                OutlinedButton(
                    onClick = { onRoundLimitChange((roundLimit - 1).coerceAtLeast(1)) },
                    enabled = roundLimit > 1
                ) { Text("-") }
                Text(
                    stringResource(R.string.cup_length_races, roundLimit),
                    style = MaterialTheme.typography.titleMedium
                )
                // The upper bound works the same way: 98 becomes 99, and the plus button is then
                // disabled.
                OutlinedButton(
                    onClick = { onRoundLimitChange((roundLimit + 1).coerceAtMost(99)) },
                    enabled = roundLimit < 99
                ) { Text("+") }
            }
        } else {
            // With no limit, this explanation takes the place of the stepper.
            Text(
                stringResource(R.string.cup_length_open_detail),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
