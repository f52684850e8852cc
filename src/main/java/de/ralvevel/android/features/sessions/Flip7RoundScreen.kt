package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.scoring.Flip7DraftStore
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.shared.LocalAuthenticatedUserId
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.CancellationException

// The Flip7 round screen prepares the draft controller and then shows either
// the session details, a setup error, a loading indicator or the round content.
@Composable
fun Flip7RoundScreen(
  payload: SessionDetailPayload,
  settings: AppSettings,
  onBack: () -> Unit,
) {
  val context = LocalContext.current.applicationContext
  val accountId = LocalAuthenticatedUserId.current
  val sessionId = payload.session.id
  // Keyed on session and account, so switching either drops the old controller and error until the
  // effect rebuilds them.
  var controller by remember(sessionId, accountId) { mutableStateOf<Flip7Controller?>(null) }
  var setupFailed by remember(sessionId, accountId) { mutableStateOf(false) }
  var session by remember { mutableStateOf<PlaySession?>(null) }
  var ready by remember { mutableStateOf(false) }
  var status by remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()

  LaunchedEffect(sessionId, accountId) {
    try {
      // requireNotNull throws when no user is signed in, and the catch below turns that into the
      // setup error screen.
      val scope = PhaseDraftScope.create(settings.baseUrl(), requireNotNull(accountId), payload.session.id)
      controller = Flip7Controller(
        initialPayload = payload,
        scope = scope,
        store = Flip7DraftStore(File(context.noBackupFilesDir, "flip7-drafts")),
        gateway = ApiFlip7Gateway(scope.sessionId, scope.baseUrl),
      )
    } catch (error: Exception) {
      // Rethrown so that leaving the composition or changing the keys cancels setup instead of
      // being shown as a setup error.
      if (error is CancellationException) throw error
      setupFailed = true
    }
  }

  // Once movePrimary has returned a session, the details screen replaces the round content for
  // good.
  session?.let { current ->
    SessionDetailScreen(current, settings, onBack)
    return
  }
  if (setupFailed) {
    Column(
      modifier = Modifier.padding(16.dp),
    ) {
      Text(stringResource(R.string.f7_setup_error))
      TextButton(
        onClick = onBack,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
      ) { Text(stringResource(R.string.action_back)) }
    }
    return
  }
  // Stays null until the effect above finishes, so a spinner shows meanwhile.
  val currentController = controller ?: run {
    CircularProgressIndicator()
    return
  }

  Column {
    status?.let {
      // A polite live region lets screen readers announce a new status.
      Text(
        text = it,
        modifier = Modifier
          .padding(16.dp)
          .semantics { liveRegion = LiveRegionMode.Polite },
      )
    }
    val onAction = remember(scope, currentController, settings) {
      {
        scope.launch {
          // Marks the content busy while movePrimary runs; both outcomes clear it again.
          ready = true
          runCatching { currentController.movePrimary() }
            .onSuccess {
              session = it
              ready = false
              status = null
            }
            .onFailure {
              ready = false
              // Falls back to the exception class name when the message is null or blank.
              status = it.message?.takeIf(String::isNotBlank) ?: it::class.java.simpleName
            }
        }
        // Makes the lambda return Unit instead of the launched Job.
        Unit
      }
    }
    Flip7RoundContent(
      controller = currentController,
      onBack = onBack,
      busy = ready,
      onAction = onAction,
    )
  }
}
