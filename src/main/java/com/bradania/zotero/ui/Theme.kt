/*
 * Builds the app's Material 3 theme from the appearance and E-Ink preferences in AppPrefs.
 * BradaniaTheme and BradaniaThemeOverride both delegate to BradaniaMaterialTheme; the first takes
 * its dark flag from isAppDark and turns off ripples, while the second takes the dark flag and an
 * optional paper background from its caller. BradaniaMaterialTheme then picks a scheme, adapts it
 * for E-Ink, and sets typography, touch-target size and hairline width.
 */
package com.bradania.zotero.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Shared palette: TealSoft and AmberSoft also appear in the dark scheme, and Amber is the
 * secondary colour in both schemes.
 */
private val TealInk = Color(0xFF1C4E52)
private val TealSoft = Color(0xFFCFE3E0)
private val Amber = Color(0xFFE8A33D)
private val AmberSoft = Color(0xFFF6E3C3)
private val Paper = Color(0xFFFAF7F1)
private val PaperVariant = Color(0xFFEFE8DC)

private val LightScheme = lightColorScheme(
    primary = TealInk,
    onPrimary = Color.White,
    primaryContainer = TealSoft,
    onPrimaryContainer = Color(0xFF06282B),
    secondary = Amber,
    onSecondary = Color(0xFF3A2A08),
    secondaryContainer = AmberSoft,
    onSecondaryContainer = Color(0xFF4A3510),
    background = Paper,
    onBackground = Color(0xFF1C1B17),
    surface = Color.White,
    onSurface = Color(0xFF1C1B17),
    surfaceVariant = PaperVariant,
    onSurfaceVariant = Color(0xFF4A473F),
    outline = Color(0xFF7B776C),
)

/**
 * Keeps the same secondary and onSecondary as the light scheme, so accents stay the same across
 * modes.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF9CC6C2),
    onPrimary = Color(0xFF073336),
    primaryContainer = Color(0xFF204A4E),
    onPrimaryContainer = TealSoft,
    secondary = Amber,
    onSecondary = Color(0xFF3A2A08),
    secondaryContainer = Color(0xFF5C4514),
    onSecondaryContainer = AmberSoft,
    background = Color(0xFF14181A),
    onBackground = Color(0xFFE3E1DC),
    surface = Color(0xFF1B2124),
    onSurface = Color(0xFFE3E1DC),
    surfaceVariant = Color(0xFF3F4548),
    onSurfaceVariant = Color(0xFFC3C7C7),
    outline = Color(0xFF8D9193),
)

/** Whether the effective theme is dark (resolves SYSTEM against the OS). */
@Composable
fun isAppDark(): Boolean = when (AppPrefs.appearance) {
    Appearance.LIGHT -> false
    Appearance.DARK -> true
    Appearance.SYSTEM -> isSystemInDarkTheme()
}

@Composable
fun BradaniaTheme(content: @Composable () -> Unit) {
    // With paper set to null, the scheme's own background is kept.
    BradaniaMaterialTheme(dark = isAppDark(), paper = null) {
        // Material ripples are disabled app-wide.
        CompositionLocalProvider(LocalRippleConfiguration provides null, content = content)
    }
}

/**
 * Force a specific dark/light scheme and optional reader-paper background regardless of the
 * app-wide appearance preference.
 */
@Composable
fun BradaniaThemeOverride(dark: Boolean, paper: Int? = null, content: @Composable () -> Unit) {
    // Unlike BradaniaTheme, this does not itself disable ripples. It keeps whatever ripple
    // configuration the enclosing composition provides.
    BradaniaMaterialTheme(dark = dark, paper = paper, content = content)
}

@Composable
private fun BradaniaMaterialTheme(dark: Boolean, paper: Int? = null, content: @Composable () -> Unit) {
    val eink = AppPrefs.einkOptimized
    val fontScale = LocalDensity.current.fontScale
    // The E-Ink adaptation runs before the paper override, so a caller's paper colour always
    // replaces the adapted background.
    val base = (if (dark) DarkScheme else LightScheme).let { if (eink) it.forEink(dark) else it }
    // The paper value is a packed ARGB Int, and only the background slot changes.
    val colors = if (paper != null) {
        base.copy(
            background = Color(paper),
        )
    } else base
    // Keyed on both the E-Ink flag and font scale, so typography is rebuilt only when one of them
    // changes.
    val typography = remember(eink, fontScale) {
        if (eink) einkTypography(fontScale) else Typography()
    }
    MaterialTheme(colorScheme = colors, typography = typography) {
        // When not on E-Ink, each value re-provides the current one, so the outer composition's
        // size and hairline are inherited.
        CompositionLocalProvider(
            // Larger touch targets on E-Ink.
            LocalMinimumInteractiveComponentSize provides
                if (eink) 52.dp else LocalMinimumInteractiveComponentSize.current,
            // Thicker dividers on E-Ink.
            LocalHairline provides if (eink) 1.5.dp else LocalHairline.current,
        ) { content() }
    }
}
