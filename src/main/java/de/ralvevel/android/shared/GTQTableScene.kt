/*
 * Paints a scalable table scene on a Canvas: a gradient backdrop, a rounded table, three cards and
 * four chips, all placed as fractions of the canvas size. Later shapes paint over earlier ones, so
 * draw order sets layering. The description goes into semantics so accessibility services can
 * announce the drawing.
 */
package de.ralvevel.android.shared

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** Draws a stylised game table with three cards and four chips. */
@Composable
fun GTQTableScene(
    modifier: Modifier = Modifier,
    description: String,
) {
    Canvas(
        modifier = modifier.semantics {
            contentDescription = description
        },
    ) {
        // With default start and end, the gradient runs diagonally across the whole canvas.
        drawRect(Brush.linearGradient(listOf(Ink, Color(0xFF25483F))))
        // The table spans 0.13 to 0.87 of the width, so it is centred horizontally.
        drawRoundRect(
            color = Color(0xFFE7D7C6),
            topLeft = Offset(size.width * 0.13f, size.height * 0.21f),
            size = Size(size.width * 0.74f, size.height * 0.62f),
            cornerRadius = CornerRadius(size.height * 0.18f),
        )
        // Cards are 0.08 wide but step 0.10 apart, leaving 0.02 gaps; index 2 spans 0.56 to 0.64.
        repeat(3) { index ->
            drawRoundRect(
                color = PageBackground,
                topLeft = Offset(size.width * (0.36f + index * 0.10f), size.height * 0.38f),
                size = Size(size.width * 0.08f, size.height * 0.22f),
                cornerRadius = CornerRadius(size.height * 0.02f),
            )
        }
        // Each triple holds x fraction, y fraction and chip colour.
        listOf(
            Triple(0.25f, 0.39f, BrandOrange),
            Triple(0.73f, 0.61f, Color(0xFF4688BF)),
            Triple(0.36f, 0.69f, Color(0xFFD06856)),
            Triple(0.65f, 0.29f, Color(0xFF7BA896)),
        ).forEach { (x, y, color) ->
            drawCircle(color = color, radius = size.height * 0.045f, center = Offset(size.width * x, size.height * y))
            // The highlight sits 0.014 of the height up and left of centre, inside the 0.045 chip
            // radius.
            drawCircle(Color.White.copy(alpha = 0.35f), size.height * 0.012f, Offset(size.width * x - size.height * 0.014f, size.height * y - size.height * 0.014f))
        }
    }
}
