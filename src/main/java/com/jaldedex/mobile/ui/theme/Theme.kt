package com.jaldedex.mobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Material 3 baseline colours. The md_theme_* colour resources hold the same light values for the
 * RemoteViews widgets.
 */
val lightScheme = lightColorScheme(
    primary = Color(0xFF6750A4),
    error = Color(0xFFB3261E),
    onSurfaceVariant = Color(0xFF49454F),
)

/**
 * Any colour role not set here takes darkColorScheme's default.
 */
val darkScheme = darkColorScheme(
    primary = Color(0xFFD0BCFF),
    error = Color(0xFFF2B8B5),
    onSurfaceVariant = Color(0xFFCAC4D0),
)

/**
 * Theme of the widget configuration screens: the dark scheme follows the system setting.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme is read again at each composition, and callers can pass a value to force either
    // scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) darkScheme else lightScheme,
        content = content,
    )
}
