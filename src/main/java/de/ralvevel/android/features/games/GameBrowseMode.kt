/*
 * Two game browsing modes, each carrying the string resource id of its title.
 */
package de.ralvevel.android.features.games

import androidx.annotation.StringRes
import de.ralvevel.android.R

enum class GameBrowseMode(@param:StringRes val title: Int) {
    Library(R.string.feature_my_collection),
    Discover(R.string.feature_ralvevel_collection),
}
