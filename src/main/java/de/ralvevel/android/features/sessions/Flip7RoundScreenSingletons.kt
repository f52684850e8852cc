/*
 * Holds reusable button-content lambdas for the Flip 7 round screen, each showing one string
 * resource as Text inside a RowScope. Because they are vals of an object, every access returns the
 * same lambda instance, so callers pass an unchanging content argument across recompositions.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.ralvevel.android.R

/** Shared button label contents used by the Flip 7 round screen. */
internal object Flip7RoundScreenSingletons {
  /**
   * Reads the shared common_back resource, while backLabel below reads the separate f7_back
   * resource, so the two texts can differ.
   */
  internal val commonBackLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_back))
  }

  internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_confirm))
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
  }

  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_back))
  }

  internal val reloadLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_reload))
  }

  internal val retryStorageLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_retry_storage))
  }

  internal val discardLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_discard))
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_save))
  }

  internal val undoLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_undo))
  }

  /**
   * Like every label here, the text is resolved when composed, so it follows the current
   * configuration's locale.
   */
  internal val rematchLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_rematch))
  }
}
