/*
 * Extensions shared by the More tests: waitFor polls for up to 10 seconds, running waitForIdle
 * first; click fires the semantics click on the single clickable node with a label; openMore taps
 * the More tab before an optional page.
 */
package de.ralvevel.android.more

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import de.ralvevel.android.R
import de.ralvevel.android.stubs.text

/** Waits for a condition on the stand-in or the settings, letting the app's main-thread work run meanwhile. */
fun AndroidComposeTestRule<*, *>.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Runs the click action of the control labelled [label], wherever it is scrolled and whatever covers it. */
fun AndroidComposeTestRule<*, *>.click(label: String) =
    onNode(hasText(label) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

/** Opens the More tab, then the page of the overview named [page]. */
fun AndroidComposeTestRule<*, *>.openMore(page: String? = null) {
    click(text(R.string.nav_more))
    // Without a page, only the overview is opened.
    page?.let { click(it) }
}
