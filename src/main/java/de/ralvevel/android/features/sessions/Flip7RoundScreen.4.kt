package de.ralvevel.android.features.sessions

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import de.ralvevel.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---- Round content ---------------------------------------------------------

internal fun flip7RoundContentLambda2(state: MutableState<Int?>): Int? {
    return state.value
}

private fun flip7RoundContentLambda5(state: MutableState<String>): String {
    return state.value
}

// Title of the confirmation dialog for the pending action.
@Composable
internal fun flip7RoundContentLambda15(action: String) {
    Text(
        text = stringResource(
            if (action == "undo") R.string.f7_undo_title
            else if (action == "rematch") R.string.f7_rematch_title
            else R.string.f7_discard_title
        ),
    )
}

// Body text of the confirmation dialog for the pending action.
@Composable
internal fun flip7RoundContentLambda16(action: String) {
    Text(
        text = stringResource(
            if (action == "undo") R.string.f7_undo_body
            else if (action == "rematch") R.string.f7_rematch_body
            else R.string.f7_discard_body
        ),
    )
}

// Confirm button: clears the pending action, then undoes, starts a rematch or discards the round.
@Composable
internal fun flip7RoundContentLambda13(
    action: String,
    scope: CoroutineScope,
    controller: Flip7Controller,
    onRematch: () -> Unit,
    state: MutableState<String>,
) {
    val colors =
        ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
    // Keyed on the values the click uses, so a new action, scope, controller or callback yields a
    // fresh lambda rather than one that runs a stale action.
    val onConfirm: () -> Unit =
        remember(
            action,
            scope,
            controller,
            onRematch,
        ) {
            {
                flip7RoundContentLambda6(state, null)
                if (action == "undo") {
                    // The controller call runs in a coroutine on the given scope, so the click
                    // returns at once; the rematch callback runs synchronously.
                    scope.launch { controller.undoRound() }
                } else if (action == "rematch") {
                    onRematch()
                } else {
                    scope.launch { controller.discardRound() }
                }
            }
        }
    TextButton(
        onClick = onConfirm,
        colors = colors,
    ) {
        Text(
            text = stringResource(R.string.f7_ok),
        )
    }
}

// Dismiss button: only clears the pending action.
@Composable
internal fun flip7RoundContentLambda14(state: MutableState<String>) {
    val colors =
        ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
    // Keyed on nothing, so the lambda is built once and keeps the first state passed in.
    val onDismiss = remember { { flip7RoundContentLambda6(state, null) } }
    TextButton(
        onClick = onDismiss,
        colors = colors,
    ) {
        Text(
            text = stringResource(R.string.f7_cancel),
        )
    }
}
