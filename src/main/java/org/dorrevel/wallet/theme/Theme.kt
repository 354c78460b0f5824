/*
 * Wraps content in a Material 3 theme that always uses one fixed dark colour scheme built from the
 * brand colours, plus the custom Typography from Type.kt; no light scheme or dynamic colour is
 * chosen here.
 */
package org.dorrevel.wallet.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The three surface container roles step through the navy scale from Navy900 to Navy700, so each
 * higher container is lighter; any role not listed keeps the darkColorScheme default.
 */
private val BrandColors = darkColorScheme(
    primary = Gold,
    onPrimary = Navy950,
    primaryContainer = Navy700,
    onPrimaryContainer = GoldLight,
    secondary = GoldLight,
    onSecondary = Navy950,
    tertiary = Ruby,
    background = Navy950,
    onBackground = Color(0xFFEFF2F8),
    surface = Navy900,
    onSurface = Color(0xFFEFF2F8),
    surfaceVariant = Navy800,
    onSurfaceVariant = Mist,
    outline = Color(0xFF3A5280),
    outlineVariant = Color(0xFF223A66),
    error = Color(0xFFFF6B7F),
    onError = Navy950,
    surfaceContainer = Navy900,
    surfaceContainerHigh = Navy800,
    surfaceContainerHighest = Navy700,
)

@Composable
fun PDFWalletTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = BrandColors,
        typography = Typography,
        content = content,
    )
}
