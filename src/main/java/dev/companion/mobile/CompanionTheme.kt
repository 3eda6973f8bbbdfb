package dev.companion.mobile

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's light Material 3 colours, a muted green on a warm paper background. */
private val CompanionColors = lightColorScheme(
    primary = Color(0xFF4E6F5E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E8DC),
    onPrimaryContainer = Color(0xFF10261B),
    secondary = Color(0xFF8A6A3F),
    onSecondary = Color.White,
    background = Color(0xFFF6F4EF),
    onBackground = Color(0xFF1C1C1A),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1C1C1A),
    surfaceVariant = Color(0xFFE6E3DB),
    onSurfaceVariant = Color(0xFF5B5E58),
)

@Composable
fun CompanionTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = CompanionColors, content = content)
}
