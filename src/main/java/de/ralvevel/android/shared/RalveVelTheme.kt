/*
 * Sets up the app's Material 3 theme: a light and a dark color scheme, one set of corner shapes,
 * and a typography whose sizes depend on an assistance flag. RalveVelTheme turns a ThemePreference
 * into a light or dark choice. It then provides the assistance flag and the signed-in user id as
 * composition locals and wraps the content in MaterialTheme with the matching scheme, shapes and
 * typography. Content reads colors and text styles through MaterialTheme and reads the two flags
 * straight from the locals. Outside this wrapper, the locals fall back to their defaults.
 */
package de.ralvevel.android.shared

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.ralvevel.android.core.service.ThemePreference

/**
 * A static local, so a new value recomposes everything under the provider. Code outside
 * RalveVelTheme reads null here, the same value as no signed-in user.
 */
val LocalAuthenticatedUserId = staticCompositionLocalOf<Int?> { null }

/**
 * Defaults to false outside RalveVelTheme, so standard sizes apply there.
 */
val LocalAssistanceMode = staticCompositionLocalOf { false }

/**
 * Serves as the light background and as onBackground and onSurface in the dark scheme, so changing
 * it also changes dark-theme text.
 */
val PageBackground = Color(0xFFFAF7F2)

/**
 * Only the light scheme uses this as its surface; the dark scheme uses Ink for that role.
 */
val Surface = Color(0xFFFFFDFC)

/**
 * Shared by both schemes with swapped roles: onPrimary in the light scheme and primary in the dark
 * scheme.
 */
val BrandOrange = Color(0xFFF4A62A)

/**
 * Used in many roles: light primary and text, and in the dark scheme the surface and the on-color
 * for primary, secondary and tertiary, so a change affects contrast in both schemes.
 */
val Ink = Color(0xFF0F2740)

/**
 * Only used as the light scheme's onSurfaceVariant.
 */
val Muted = Color(0xFF445465)

/**
 * Roles not named here keep the defaults of lightColorScheme, so any role added to the theme must
 * be set here and in the dark scheme to keep them aligned.
 */
val RalveVelColors =
lightColorScheme(
primary = Ink,
onPrimary = BrandOrange,
primaryContainer = Color(0xFFFBE5BA),
onPrimaryContainer = Ink,
secondary = Color(0xFF315D4D),
onSecondary = Color.White,
secondaryContainer = Color(0xFFDBE8DC),
onSecondaryContainer = Ink,
tertiary = Color(0xFF245E8D),
onTertiary = Color.White,
background = PageBackground,
onBackground = Ink,
surface = Surface,
onSurface = Ink,
surfaceVariant = Color(0xFFE7D7C6),
onSurfaceVariant = Muted,
surfaceTint = Ink,
error = Color(0xFF9D3C31),
onError = Color.White,
errorContainer = Color(0xFFFFE0D8),
onErrorContainer = Color(0xFF641E17),
outline = Color(0xFF6B7C88),
outlineVariant = Color(0xFFC7CFCE),
surfaceContainer = Color(0xFFEFEAE1),
surfaceContainerHigh = Color(0xFFE7E1D6),
surfaceContainerHighest = Color(0xFFDDE7E2),
surfaceContainerLow = Color(0xFFF8F3EA),
surfaceContainerLowest = Color.White
)

/**
 * Reverses the light pairing, with BrandOrange as primary and Ink as onPrimary; any role left out
 * falls back to the darkColorScheme default.
 */
val RalveVelDarkColors =
darkColorScheme(
primary = BrandOrange,
onPrimary = Ink,
primaryContainer = Color(0xFF59401E),
onPrimaryContainer = Color(0xFFFFE4B5),
secondary = Color(0xFF7BA896),
onSecondary = Ink,
secondaryContainer = Color(0xFF294A42),
onSecondaryContainer = Color(0xFFDAF0E3),
tertiary = Color(0xFF8DBBE0),
onTertiary = Ink,
background = Color(0xFF0B1928),
onBackground = PageBackground,
surface = Ink,
onSurface = PageBackground,
surfaceVariant = Color(0xFF21394C),
onSurfaceVariant = Color(0xFFD4DED9),
surfaceTint = Color(0xFF8DBBE0),
error = Color(0xFFFFB4A8),
onError = Color(0xFF5B2019),
errorContainer = Color(0xFF733027),
onErrorContainer = Color(0xFFFFDAD6),
outline = Color(0xFF9AAFAF),
outlineVariant = Color(0xFF435969),
surfaceContainer = Color(0xFF152D40),
surfaceContainerHigh = Color(0xFF1C3547),
surfaceContainerHighest = Color(0xFF254052),
surfaceContainerLow = Color(0xFF10283A),
surfaceContainerLowest = Color(0xFF07131F)
)

/**
 * Every size from small upward is 8dp; only extraSmall is tighter at 6dp.
 */
private val RalveVelShapes =
    Shapes(
        extraSmall = RoundedCornerShape(6.dp),
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(8.dp),
        large = RoundedCornerShape(8.dp),
        extraLarge = RoundedCornerShape(8.dp)
    )

/**
 * A new Typography is built on every call, and styles not listed here, such as the display styles
 * and labelMedium, keep library defaults and do not grow in assistance mode. For example,
 * bodyMedium goes from 14sp with a 20sp line height to 18sp with a 26sp line height.
 */
private fun ralveVelTypography(assistanceMode: Boolean) = Typography(
    headlineLarge =
        TextStyle(
            fontWeight = FontWeight.Black,
            fontSize = if (assistanceMode) 36.sp else 30.sp,
            lineHeight = if (assistanceMode) 43.sp else 36.sp
        ),
    headlineMedium =
        TextStyle(
            fontWeight = FontWeight.Black,
            fontSize = if (assistanceMode) 31.sp else 26.sp,
            lineHeight = if (assistanceMode) 38.sp else 32.sp
        ),
    headlineSmall =
        TextStyle(
            fontWeight = FontWeight.Bold,
            fontSize = if (assistanceMode) 27.sp else 22.sp,
            lineHeight = if (assistanceMode) 34.sp else 28.sp
        ),
    titleLarge =
        TextStyle(
            fontWeight = FontWeight.Bold,
            fontSize = if (assistanceMode) 24.sp else 20.sp,
            lineHeight = if (assistanceMode) 31.sp else 26.sp
        ),
    titleMedium =
        TextStyle(
            fontWeight = FontWeight.Bold,
            fontSize = if (assistanceMode) 21.sp else 17.sp,
            lineHeight = if (assistanceMode) 29.sp else 24.sp
        ),
    titleSmall =
        TextStyle(
            fontWeight = FontWeight.Bold,
            fontSize = if (assistanceMode) 18.sp else 15.sp,
            lineHeight = if (assistanceMode) 27.sp else 22.sp
        ),
    bodyLarge =
        TextStyle(
            fontSize = if (assistanceMode) 20.sp else 16.sp,
            lineHeight = if (assistanceMode) 29.sp else 23.sp
        ),
    bodyMedium =
        TextStyle(
            fontSize = if (assistanceMode) 18.sp else 14.sp,
            lineHeight = if (assistanceMode) 26.sp else 20.sp
        ),
    bodySmall =
        TextStyle(
            fontSize = if (assistanceMode) 15.sp else 12.sp,
            lineHeight = if (assistanceMode) 22.sp else 17.sp
        ),
    labelLarge =
        TextStyle(
            fontWeight = FontWeight.SemiBold,
            fontSize = if (assistanceMode) 18.sp else 14.sp,
            lineHeight = if (assistanceMode) 23.sp else 18.sp
        )
)

/**
 * All three settings have defaults, so a bare call gives the system light or dark setting,
 * standard text sizes and a null user id.
 */
@Composable
fun RalveVelTheme(
    themePreference: ThemePreference = ThemePreference.System,
    assistanceMode: Boolean = false,
    authenticatedUserId: Int? = null,
    content: @Composable () -> Unit
) {
    // The when is used as a value, so it must cover every ThemePreference case; a new case needs a
    // branch here.
    val dark =
        when (themePreference) {
            // Follows the device's dark-theme setting as read during composition.
            ThemePreference.System -> isSystemInDarkTheme()
            ThemePreference.Light -> false
            ThemePreference.Dark -> true
        }
    // Both locals are provided around MaterialTheme so all content sees them; being static, a new
    // assistanceMode or user id recomposes the whole subtree.
    CompositionLocalProvider(
        LocalAssistanceMode provides assistanceMode,
        LocalAuthenticatedUserId provides authenticatedUserId
    ) {
        // Typography is built from the same flag that LocalAssistanceMode provides, so text sizes
        // and the local value always agree.
        MaterialTheme(
            colorScheme = if (dark) RalveVelDarkColors else RalveVelColors,
            shapes = RalveVelShapes,
            typography = ralveVelTypography(assistanceMode),
            content = content
        )
    }
}
