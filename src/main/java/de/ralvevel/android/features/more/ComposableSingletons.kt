/*
 * Keeps one composable icon lambda per field in an object, so each caller gets the stored lambda
 * through a getter instead of building a new one at every use. Each lambda draws a Material
 * outlined icon. All of them except the back arrow pass a null content description, so
 * accessibility services skip those icons and a labelled parent must describe them. The getters
 * only read the private vars, and nothing here reassigns them.
 */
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

    /**
     * Both this lambda and secondLanguageIcon draw the Language icon, but they are separate
     * instances, so the two getters return different lambdas.
     */
    private var languageIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Language,
            contentDescription = null,
        )
    }

    /**
     * The AutoMirrored variant flips horizontally in right-to-left layouts, as the back arrow
     * below does.
     */
    private var articleIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Outlined.Article,
            contentDescription = null,
        )
    }

    /**
     * Draws the same glyph as languageIcon, so a change to one is not carried over to the other.
     */
    private var secondLanguageIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Language,
            contentDescription = null,
        )
    }

    /**
     * The only icon with a content description; it is read from string resources during
     * composition, so it follows the current locale.
     */
    private var backIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = stringResource(id = R.string.common_back),
        )
    }

    fun getAccountCircleIcon(): @Composable (() -> Unit) = accountCircleIcon

    fun getLockIcon(): @Composable (() -> Unit) = lockIcon

    fun getSecurityIcon(): @Composable (() -> Unit) = securityIcon

    fun getInfoIcon(): @Composable (() -> Unit) = infoIcon

    fun getSupportAgentIcon(): @Composable (() -> Unit) = supportAgentIcon

    fun getLanguageIcon(): @Composable (() -> Unit) = languageIcon

    fun getArticleIcon(): @Composable (() -> Unit) = articleIcon

    fun getSecondLanguageIcon(): @Composable (() -> Unit) = secondLanguageIcon

    fun getBackIcon(): @Composable (() -> Unit) = backIcon
}
