/*
 * Keeps ready-made composable lambdas that each draw one localized string resource, or one icon,
 * so callers pass the same instance into slot parameters instead of making a new lambda on each
 * recomposition. The RowScope.() -> Unit ones match Material 3 button content slots; the plain ()
 * -> Unit ones fit any slot without a receiver. Text is read through stringResource during
 * composition, so it follows the current configuration's locale.
 */
package de.ralvevel.android.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.ralvevel.android.R

// Composable lambdas without captured state, shared by the screens of MainActivity.
internal object ComposableSingletons {
/**
 * Shows the same action_later resource as pushLaterButtonText, but the two are separate values, so
 * giving one prompt a different wording leaves the other unchanged.
 */
internal val updateLaterButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.action_later))
}

internal val updateButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.action_update))
}

internal val checkAgainButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.action_check_again))
}

/**
 * Has no receiver, so it cannot be passed where a RowScope content lambda is required, such as
 * button content.
 */
internal val updateAvailableTitle: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.update_available_title))
}

internal val pushPermissionTitle: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.push_permission_title))
}

internal val pushPermissionMessage: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.push_permission_message))
}

internal val enablePushButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.action_enable_push))
}

internal val pushLaterButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.action_later))
}

internal val emailLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.field_email))
}

internal val passwordLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.field_password))
}

internal val codeLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.field_code))
}

internal val verifyCodeButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.action_verify_code))
}

/**
 * Pairs with repeatEmailLabel; only the resource differs.
 */
internal val newEmailLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.email_change_new))
}

internal val repeatEmailLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.email_change_repeat))
}

internal val unlockButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.action_unlock))
}

internal val continueWithoutLocalLockButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.action_continue_without_local_lock))
}

internal val tryAgainButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.action_try_again))
}

/**
 * The only entry that draws an icon rather than text; its contentDescription is a string resource,
 * so screen readers announce it in the current locale instead of treating the icon as decorative.
 */
internal val profileIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.AccountCircle, contentDescription = stringResource(R.string.a11y_open_profile))
}
}
