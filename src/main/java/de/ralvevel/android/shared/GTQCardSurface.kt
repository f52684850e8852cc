/*
 * Wraps the caller's content in a Material 3 Surface whose shape, fill and outline all come from
 * the current MaterialTheme, so cards follow the theme rather than fixed values.
 */
package de.ralvevel.android.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The card the screens group their content in: the theme's surface colour and medium shape with
 * a thin outline. Surface is named in full because this package declares a colour of that name.
 */
@Composable
fun GTQCardSurface(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller's modifier is passed on unchanged, so size, padding and click handling are
    // decided at the call site. The outline is always 1 dp in outlineVariant.
    androidx.compose.material3.Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}
