/*
 * Session filter values, each pairing the string sent to the API with a title string resource.
 */
package de.ralvevel.android.features.sessions

import androidx.annotation.StringRes
import de.ralvevel.android.R

internal enum class SessionStatus(val apiValue: String, @param:StringRes val title: Int) {
    Active("active", R.string.feature_active),
    All("all", R.string.feature_all),
    Archived("archived", R.string.feature_finished_514),
}
