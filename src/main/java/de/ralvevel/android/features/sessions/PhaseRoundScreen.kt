package de.ralvevel.android.features.sessions

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.PhaseDraftStore
import de.ralvevel.android.core.service.AppSettings
import java.io.File
import kotlinx.coroutines.CancellationException

const val PhaseInputPaneFraction = 0.62f

// Loads the draft scope for the session and shows either a setup message or the round content.
@Composable
internal fun PhaseRoundScreen(
    sessionId: Int,
    userId: Int?,
    appSettings: AppSettings,
    names: Map<Int, String>,
    onBack: () -> Unit,
) {
    val context: Context = LocalContext.current.applicationContext
    val resources: Resources = LocalResources.current
    // Keyed on the same values as the effect below, so a new session, user or settings starts with
    // an empty scope and error.
    var draftScope by remember(sessionId, userId, appSettings) { mutableStateOf<PhaseDraftScope?>(null) }
    var setupError by remember(userId, sessionId, appSettings) { mutableStateOf<String?>(null) }
    LaunchedEffect(sessionId, userId, appSettings) {
        try {
            draftScope = PhaseDraftScope.create(
                appSettings.baseUrl(),
                requireNotNull(userId),
                sessionId,
            )
        } catch (ex: Exception) {
            // Cancellation is rethrown so a key change or leaving the screen stops the effect
            // instead of showing the setup error.
            if (ex is CancellationException) throw ex
            // Strings come from captured Resources because stringResource cannot be called inside
            // the coroutine.
            setupError = resources.getString(R.string.phase_setup_error)
        }
    }

    val scope = draftScope
    if (scope == null) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            Text(setupError ?: stringResource(R.string.phase_preparing))
            TextButton(onClick = onBack) {}
        }
        return
    }
    // A new scope drops all remembered state inside, so gateway, persistence and content never mix
    // sessions.
    key(scope) {
        val gateway = remember(scope) { ApiPhaseJournalGateway(sessionId, scope.baseUrl) }
        val persistence = remember(scope) {
            // Drafts go under noBackupFilesDir, which Android excludes from automatic backup.
            PhaseDraftPersistence(PhaseDraftStore(File(context.noBackupFilesDir, "phase-drafts")), scope)
        }
        PhaseRoundContent(sessionId, gateway, names, onBack, persistence)
    }
}
