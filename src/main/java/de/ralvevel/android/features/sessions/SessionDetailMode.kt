/*
 * Two detail view modes, each holding the string resource used as its label.
 */
package de.ralvevel.android.features.sessions

import androidx.annotation.StringRes
import de.ralvevel.android.R

internal enum class SessionDetailMode(@param:StringRes val label: Int) {
    Play(R.string.score_play),
    Details(R.string.score_details)
}
