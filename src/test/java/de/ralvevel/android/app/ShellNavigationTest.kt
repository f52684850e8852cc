/*
 * Robolectric tests that sign in and measure where each tab label lands, to tell which navigation
 * the shell uses at a given window width. Config qualifiers set the width. A row of labels sharing
 * one top edge means a bottom bar, and labels with distinct tops mean a vertical rail or drawer.
 * The narrow test also opens a shell action and waits for the tab it leads to.
 */
package de.ralvevel.android.app

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import de.ralvevel.android.R
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.signIn
import de.ralvevel.android.stubs.tap
import de.ralvevel.android.stubs.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** D1: the signed-in shell's navigation is a bottom bar, a rail or a drawer by window width; its actions open their tab. */
@RunWith(RobolectricTestRunner::class)
class ShellNavigationTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * The five tabs in the order tabBounds returns their bounds.
     */
    private val tabs = listOf(R.string.nav_dashboard, R.string.nav_sessions, R.string.nav_games, R.string.nav_players, R.string.nav_more)

    /** The bounds of each tab's label in the navigation (the last node of that text: the title bar comes first). */
    private fun tabBounds() = tabs.map { compose.onAllNodesWithText(compose.text(it)).fetchSemanticsNodes().last().boundsInRoot }

    @Test
    fun d1NarrowWindowShowsBottomBar() {
        compose.signIn(host)
        val bounds = tabBounds()
        // All labels share one top edge, so they sit in a horizontal row.
        assertEquals(1, bounds.map { it.top }.distinct().size)
        // The row lies in the lower half of the window, which marks a bottom bar.
        assertTrue(bounds.first().top > compose.activity.window.decorView.height / 2)
        // A shell action from the top bar opens its tab: Start a night opens the new-night form of Sessions.
        compose.onNodeWithContentDescription(compose.text(R.string.a11y_shell_actions)).performClick()
        compose.tap(compose.text(R.string.shell_start_night))
        // Waits up to fifteen seconds for the node tagged create-night, the form Start a night
        // opens.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("create-night")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(qualifiers = "w700dp-h900dp")
    fun d1MediumWindowShowsRail() {
        compose.signIn(host)
        val bounds = tabBounds()
        // Every label has its own top, so the tabs are stacked vertically.
        assertEquals(tabs.size, bounds.map { it.top }.distinct().size)
        // Every label starts within 100 dp of the left edge. At density 2.0 that limit is 200 px.
        assertTrue(bounds.all { it.left < 100 * compose.activity.resources.displayMetrics.density })
    }

    @Test
    @Config(qualifiers = "w1000dp-h900dp")
    fun d1WideWindowShowsDrawer() {
        compose.signIn(host)
        val bounds = tabBounds()
        assertEquals(tabs.size, bounds.map { it.top }.distinct().size)
        // a drawer's items carry their labels beside the icons, further in than a rail's centred labels
        assertTrue(bounds.all { it.right > 120 * compose.activity.resources.displayMetrics.density })
    }
}
