/*
 * Shows a die's one-based label with its face symbol and value, or a prompt to choose a value when
 * the die has none.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.ralvevel.android.R

@Composable
internal fun RowScope.KniffelDieLabel(resources: Resources, index: Int, value: Int?) {
    val faces = listOf("⚀", "⚁", "⚂", "⚃", "⚄", "⚅")
    Text(
        resources.getString(
            R.string.score_die,
            index + 1,
            value?.let {
                // The value must be 1 to 6: a value of 3 picks faces[2], while 0 or 7 throws.
                resources.getString(R.string.score_die_face_value, faces[it - 1], it)
            } ?: resources.getString(R.string.score_choose_a_value),
        )
    )
}
