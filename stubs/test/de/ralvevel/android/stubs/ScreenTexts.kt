// Host helper: the texts a person sees on the current screen (text, editable text and content descriptions).
package de.ralvevel.android.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot

fun SemanticsNodeInteractionsProvider.visibleTexts(): List<String> =
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.texts() }

private fun SemanticsNode.texts(): List<String> {
    val own = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
    ).filter { it.isNotBlank() }
    return own + children.flatMap { it.texts() }
}
