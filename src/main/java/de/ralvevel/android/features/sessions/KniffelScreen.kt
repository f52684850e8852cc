package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.KniffelCategory
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.scoring.KniffelDraftStore
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.shared.LocalAuthenticatedUserId
import java.io.File
import java.util.concurrent.CancellationException

/**
 * The list is indexed by ordinal, so its order must match the declaration order of
 * KniffelCategory; a category past the thirteenth entry would throw.
 */
fun KniffelCategory.label(resources: Resources): String = listOf(
    resources.getString(R.string.score_ones), resources.getString(R.string.score_twos), resources.getString(R.string.score_threes),
    resources.getString(R.string.score_fours), resources.getString(R.string.score_fives), resources.getString(R.string.score_sixes),
    resources.getString(R.string.score_three_of_a_kind), resources.getString(R.string.score_four_of_a_kind), resources.getString(R.string.score_full_house),
    resources.getString(R.string.score_small_straight), resources.getString(R.string.score_large_straight),
    resources.getString(R.string.score_kniffel), resources.getString(R.string.score_chance),
)[ordinal]

private fun KniffelCategory.condition(resources: Resources): String = when {
    // The first six ordinals are the face categories, so ordinal + 1 is the face value, e.g.
    // ordinal 2 gives 3.
    ordinal < 6 -> resources.getString(R.string.score_at_least_one_only_these_faces_count, ordinal + 1)
    this == KniffelCategory.three_kind -> resources.getString(R.string.score_at_least_three_matching_faces_all_five_dice_count)
    this == KniffelCategory.four_kind -> resources.getString(R.string.score_at_least_four_matching_faces_all_five_dice_count)
    this == KniffelCategory.full_house -> resources.getString(R.string.score_three_matching_faces_and_two_other_matching_faces)
    this == KniffelCategory.small_straight -> resources.getString(R.string.score_four_consecutive_faces_duplicate_faces_are_allowed)
    this == KniffelCategory.large_straight -> resources.getString(R.string.score_five_consecutive_faces)
    this == KniffelCategory.kniffel -> resources.getString(R.string.score_five_matching_faces)
    else -> resources.getString(R.string.score_sum_of_all_five_dice)
}

@Composable fun KniffelScreen(initial: SessionDetailPayload, settings: AppSettings, onBack: () -> Unit) {
    val resources = LocalResources.current
    val context = LocalContext.current.applicationContext
    val userId = LocalAuthenticatedUserId.current
    // Keyed on session and user so that switching either starts from no controller instead of
    // showing the previous game.
    var controller: KniffelController? by remember(initial.session.id, userId) { mutableStateOf(null) }
    var setupFailed by remember(initial.session.id, userId) { mutableStateOf(false) }
    LaunchedEffect(initial.session.id, userId, settings) {
        try {
            // A missing user id throws here and ends in the failure screen instead of opening an
            // anonymous draft scope.
            val scope = PhaseDraftScope.create(settings.baseUrl(), requireNotNull(userId), initial.session.id)
            controller = KniffelController(
                initial,
                scope,
                KniffelDraftStore(File(context.noBackupFilesDir, "kniffel-drafts")),
                ApiKniffelGateway(scope),
            )
        } catch (cause: Exception) {
            // Cancellation must propagate so that a restarted or abandoned effect is not shown as
            // a failed setup; any other exception marks the game as unopenable.
            if (cause is CancellationException) throw cause
            setupFailed = true
        }
    }
    if (setupFailed) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(resources.getString(R.string.score_this_kniffel_game_state_cannot_be_opened_safely)); Button(onBack) { Text(resources.getString(R.string.score_back)) }
        }
        return
    }
    // A null controller means setup has not finished yet.
    val value = controller ?: run { CircularProgressIndicator(); return }
    KniffelContent(value, onBack)
}
