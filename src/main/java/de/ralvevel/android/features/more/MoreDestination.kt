/*
 * Enumerates eight destinations, each carrying a string resource id used as its title.
 */
package de.ralvevel.android.features.more

import androidx.annotation.StringRes
import de.ralvevel.android.R

internal enum class MoreDestination(@StringRes val titleRes: Int) {
    /**
     * Overview's title uses nav_more, unlike the other entries, which use more_ resources.
     */
    Overview(R.string.nav_more),
    Profile(R.string.more_profile),
    Settings(R.string.more_settings),
    Support(R.string.more_support),
    Legal(R.string.more_legal),
    WebHub(R.string.more_web_hub),
    Reports(R.string.more_reports),
    Admin(R.string.more_admin)
}
