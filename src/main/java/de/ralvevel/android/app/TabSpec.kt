package de.ralvevel.android.app

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The get: target puts StringRes on the getter, marking labelRes as a string resource ID.
 */
private data class TabSpec(
    @get:StringRes val labelRes: Int,
    val icon: ImageVector,
)
