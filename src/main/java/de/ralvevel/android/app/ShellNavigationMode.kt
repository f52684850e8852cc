/*
 * Three navigation layouts for the shell: compact bar, medium rail and expanded drawer.
 */
package de.ralvevel.android.app

enum class ShellNavigationMode {
    CompactBar,
    MediumRail,
    ExpandedDrawer,
}
