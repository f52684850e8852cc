package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.ralvevel.android.R

/** Shared button label contents used by the Flip 7 round screen. */
internal object ComposableSingletonsFlip7RoundScreenKt {
  /**
   * Each label is a val in an object, so every use receives the same lambda instance. The string
   * is looked up inside the lambda when it is composed, so it follows the current locale.
   */
  internal val `lambda$-1727431171`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_back))
  }

  internal val `lambda$-67122967`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_confirm))
  }

  internal val `lambda$441655847`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
  }

  /**
   * This reads f7_back, which is a separate resource from common_back above, so the two labels can
   * differ.
   */
  internal val `lambda$-244634107`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_back))
  }

  internal val `lambda$-396483972`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_reload))
  }

  internal val `lambda$1737454542`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_retry_storage))
  }

  internal val `lambda$-68048753`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_discard))
  }

  internal val `lambda$-1755415862`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_save))
  }

  internal val `lambda$1956680334`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_undo))
  }

  internal val `lambda$-1514462333`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.f7_rematch))
  }
}
