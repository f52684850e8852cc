/*
 * Three filter choices, each holding a string resource id for its display label.
 */
package de.ralvevel.android.features.games

import androidx.annotation.StringRes
import de.ralvevel.android.R

enum class SupportFilter(@param:StringRes val title: Int) { All(R.string.feature_all), Supported(R.string.feature_ready_to_play), Catalog(R.string.feature_coming_soon) }
