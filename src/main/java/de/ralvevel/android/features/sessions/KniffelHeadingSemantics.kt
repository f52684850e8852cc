/*
 * Marks a semantics node as a heading, so accessibility services can navigate to it.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

private object KniffelHeadingSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.heading()
    }
}
