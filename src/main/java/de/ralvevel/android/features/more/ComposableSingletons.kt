package de.ralvevel.android.features.more

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.ralvevel.android.R

// Shared icon lambdas used by the More screens.
object ComposableSingletons {
    /**
     * Every icon here passes a null contentDescription, so accessibility services treat it as
     * decorative. Only backIcon carries a spoken label.
     */
    private var accountCircleIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.AccountCircle,
            contentDescription = null,
        )
    }

    private var lockIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Lock,
            contentDescription = null,
        )
    }

    private var securityIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Security,
            contentDescription = null,
        )
    }

    private var infoIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Info,
            contentDescription = null,
        )
    }

    private var supportAgentIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.SupportAgent,
            contentDescription = null,
        )
    }

    private var languageIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Language,
            contentDescription = null,
        )
    }

    private var articleIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Outlined.Article,
            contentDescription = null,
        )
    }

    /**
     * Draws the same Language icon as languageIcon, but it is a separate lambda with its own
     * getter, so the two are distinct instances.
     */
    private var secondLanguageIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Language,
            contentDescription = null,
        )
    }

    /**
     * The label is resolved through stringResource when the lambda composes, so it follows the
     * current locale. This needs a composable context.
     */
    private var backIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = stringResource(id = R.string.common_back),
        )
    }

    /**
     * Each getter returns the stored lambda itself, so every caller gets the same instance on
     * every call.
     */
    fun `getLambda$_539617435$app`(): @Composable (() -> Unit) = accountCircleIcon

    fun `getLambda$_1576627836$app`(): @Composable (() -> Unit) = lockIcon

    fun `getLambda$1595499457$app`(): @Composable (() -> Unit) = securityIcon

    fun `getLambda$644318658$app`(): @Composable (() -> Unit) = infoIcon

    fun `getLambda$_392691743$app`(): @Composable (() -> Unit) = supportAgentIcon

    fun `getLambda$_1429702144$app`(): @Composable (() -> Unit) = languageIcon

    fun `getLambda$1828254751$app`(): @Composable (() -> Unit) = articleIcon

    fun `getLambda$1031858973$app`(): @Composable (() -> Unit) = secondLanguageIcon

    fun `getLambda$_1333536758$app`(): @Composable (() -> Unit) = backIcon
}
