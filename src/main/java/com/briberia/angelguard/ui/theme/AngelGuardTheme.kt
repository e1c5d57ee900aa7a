/*
 * A Material 3 dark color scheme with fixed colors, handed to MaterialTheme by AngelGuardTheme.
 * Roles not set here keep darkColorScheme's defaults, and composables that pass explicit colors,
 * like SosScreen, do not read it.
 */
package com.briberia.angelguard.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Esquema oscuro con la paleta azul marino de las pantallas. */
private val AngelGuardColors = darkColorScheme(
    primary = Color(0xFF7EC8E8),
    onPrimary = Color(0xFF0A1A2A),
    secondary = Color(0xFF7EC8E8),
    onSecondary = Color(0xFF0A1A2A),
    background = Color(0xFF0A1A2A),
    onBackground = Color.White,
    surface = Color(0xFF102437),
    onSurface = Color.White,
    surfaceContainer = Color(0xFF102437),
    onSurfaceVariant = Color(0xFF9BB3C9),
    secondaryContainer = Color(0xFF0B4F8A),
    onSecondaryContainer = Color.White,
    error = Color(0xFFC62828),
)

/**
 * Only the color scheme is overridden; typography and shapes stay at the MaterialTheme defaults.
 */
@Composable
fun AngelGuardTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AngelGuardColors, content = content)
}
