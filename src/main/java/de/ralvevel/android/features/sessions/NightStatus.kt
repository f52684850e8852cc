/*
 * Pairs each filter with an API string and a title resource.
 */
package de.ralvevel.android.features.sessions

import androidx.annotation.StringRes
import de.ralvevel.android.R

/**
 * title holds a resource id, not display text.
 */
internal enum class NightStatus(val apiValue: String, @param:StringRes val title: Int) {
    All("all", R.string.feature_all),
    Active("active", R.string.feature_active),
    Archived("archived", R.string.feature_finished_514)
}
