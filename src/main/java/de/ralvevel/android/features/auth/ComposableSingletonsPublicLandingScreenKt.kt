/*
 * Holds fixed Compose content lambdas for the public landing and auth screens, each kept in a val
 * so the same instance is reused rather than rebuilt. Row-scoped lambdas fit row-shaped slots such
 * as button content, where an icon sits before its label. Plain lambdas are either single text
 * labels or column-built card bodies. All text is looked up through stringResource while
 * composing, so it follows the current locale and configuration.
 */
@file:Suppress("ktlint:standard:function-naming")

package de.ralvevel.android.features.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.ArrowCircleRight
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Scoreboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.ralvevel.android.R

// Shared composable lambdas used by the public landing and auth screens.
internal object ComposableSingletonsPublicLandingScreenKt {
  /**
   * The icon has a null content description, so screen readers skip it and read only the label
   * beside it; the same holds for every icon-plus-label lambda here.
   */
  internal val lambda1: @Composable RowScope.() -> Unit = { Icon(
  imageVector = Icons.AutoMirrored.Outlined.Login, contentDescription = null
)

  Text(text = stringResource(R.string.action_sign_in)) }

  internal val lambda2: @Composable RowScope.() -> Unit = { Icon(
  imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null
)

  Text(text = stringResource(R.string.common_back)) }

  internal val lambda3: @Composable RowScope.() -> Unit = { Icon(
  imageVector = Icons.Outlined.AutoAwesome, contentDescription = null
)

  Text(text = stringResource(R.string.auth_start_free_short)) }

  /**
   * Shows the same sign-in label as lambda1 but with a different icon, so keep both in step when
   * changing the wording.
   */
  internal val lambda4: @Composable RowScope.() -> Unit = { Icon(
  imageVector = Icons.Outlined.ArrowCircleRight, contentDescription = null
)

  Text(text = stringResource(R.string.action_sign_in)) }

  /**
   * Card body with 16 dp padding and 12 dp gaps between children: a bold title, a muted intro,
   * then three ValueRow entries with a title, hint and icon each. The rows appear in the order
   * they are written.
   */
  internal val lambda5: @Composable () -> Unit = { Column(
  modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
  horizontalAlignment = Alignment.Start, content = {
    Text(
  text = stringResource(R.string.auth_favorites_title),
  fontWeight = FontWeight.Bold,
  style = MaterialTheme.typography.titleLarge
)
    Text(
  text = stringResource(R.string.auth_favorites_intro),
  color = MaterialTheme.colorScheme.onSurfaceVariant
)
    ValueRow(
  title = stringResource(R.string.auth_people_title),
  hint = stringResource(R.string.auth_people_hint),
  icon = Icons.Outlined.Groups
)
    ValueRow(
  title = stringResource(R.string.auth_memories_title),
  hint = stringResource(R.string.auth_memories_hint),
  icon = Icons.Outlined.Scoreboard
)
    ValueRow(
  title = stringResource(R.string.auth_discover_title),
  hint = stringResource(R.string.auth_discover_hint),
  icon = Icons.Outlined.Casino
)
  }
) }

  /**
   * Row-scoped content pairing the add-person icon with the create-account label.
   */
  internal val lambda6: @Composable RowScope.() -> Unit = { Icon(
  imageVector = Icons.Outlined.PersonAdd, contentDescription = null
)

  Text(text = stringResource(R.string.auth_create_account)) }

  /**
   * Card body with 10 dp gaps, slightly tighter than lambda5.
   */
  internal val lambda7: @Composable () -> Unit = { Column(
  modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
  horizontalAlignment = Alignment.Start, content = {
    Text(
  text = stringResource(R.string.auth_supported_title),
  fontWeight = FontWeight.Bold,
  style = MaterialTheme.typography.titleLarge
)
    Text(
  text = stringResource(R.string.auth_supported_hint),
  color = MaterialTheme.colorScheme.onSurfaceVariant
)
    listOf( stringResource(R.string.auth_trade_title) to stringResource(R.string.auth_trade_hint),
  stringResource(R.string.auth_tiles_title) to stringResource(R.string.auth_tiles_hint),
  stringResource(R.string.auth_routes_title) to stringResource(R.string.auth_routes_hint),
  stringResource(R.string.auth_words_title) to stringResource(R.string.auth_words_hint)).forEach { (
  title, hint ) ->
      Text(text = stringResource(R.string.auth_game_category, title, hint))
    }
    Text(
  text = stringResource(R.string.auth_independent_notice),
  color = MaterialTheme.colorScheme.onSurfaceVariant,
  style = MaterialTheme.typography.bodySmall
)
  }
) }

  /**
   * Text-only label, suited to a text field label slot; lambda18, lambda23 and lambda25 show the
   * same email text.
   */
  internal val lambda8: @Composable () -> Unit = { Text(text = stringResource(R.string.field_email)) }

  /**
   * Passkey sign-in content, marked with the key icon.
   */
  internal val lambda9: @Composable RowScope.() -> Unit = { Icon(
  imageVector = Icons.Outlined.Key, contentDescription = null
)

  Text(text = stringResource(R.string.auth_sign_in_passkey)) }

  /**
   * Text-only row content; the longer start-free text, where lambda3 uses the short form with an
   * icon.
   */
  internal val lambda10: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.auth_start_free)) }

  internal val lambda11: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.auth_forgot_password)) }

  /**
   * lambda14 and lambda22 show the same resend-link text.
   */
  internal val lambda12: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.auth_resend_link)) }

  internal val lambda13: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_sign_in)) }

  internal val lambda14: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.auth_resend_link)) }

  /**
   * Name fields use separate first-name and last-name labels; the nickname label in lambda17 has
   * its own string, so it is shown as optional.
   */
  internal val lambda15: @Composable () -> Unit = { Text(text = stringResource(R.string.auth_first_name)) }

  internal val lambda16: @Composable () -> Unit = { Text(text = stringResource(R.string.auth_last_name)) }

  internal val lambda17: @Composable () -> Unit = { Text(text = stringResource(R.string.auth_nickname_optional)) }

  internal val lambda18: @Composable () -> Unit = { Text(text = stringResource(R.string.field_email)) }

  /**
   * Terms and privacy links have separate labels, so each can open its own target.
   */
  internal val lambda19: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.auth_open_terms)) }

  internal val lambda20: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.auth_open_privacy)) }

  internal val lambda21: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.auth_already_registered)) }

  internal val lambda22: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.auth_resend_link)) }

  internal val lambda23: @Composable () -> Unit = { Text(text = stringResource(R.string.field_email)) }

  /**
   * lambda26 repeats this back-to-sign-in label.
   */
  internal val lambda24: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_back_to_sign_in)) }

  internal val lambda25: @Composable () -> Unit = { Text(text = stringResource(R.string.field_email)) }

  internal val lambda26: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_back_to_sign_in)) }
}
