package com.bradania.zotero.ui

import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Default divider thickness for the app's dividers; starts at the Material default thickness. */
val LocalHairline = staticCompositionLocalOf { DividerDefaults.Thickness }

/**
 * Material divider whose default thickness comes from [LocalHairline]. Inside an e-ink session a `surfaceVariant`
 * color is swapped for `outlineVariant` (see [einkRule]).
 */
@Composable
fun HorizontalDivider(
    modifier: Modifier = Modifier,
    thickness: Dp = LocalHairline.current,
    color: Color = DividerDefaults.color,
) {
    // The color always passes through einkRule, so a caller passing surfaceVariant explicitly is
    // remapped too; an explicit thickness replaces LocalHairline.
    androidx.compose.material3.HorizontalDivider(modifier, thickness, einkRule(color))
}

/** Vertical counterpart of [HorizontalDivider]. */
@Composable
fun VerticalDivider(
    modifier: Modifier = Modifier,
    thickness: Dp = LocalHairline.current,
    color: Color = DividerDefaults.color,
) {
    androidx.compose.material3.VerticalDivider(modifier, thickness, einkRule(color))
}

/**
 * With e-ink optimization on, remaps the theme's `surfaceVariant` to `outlineVariant`. Other colors are untouched.
 */
@Composable
private fun einkRule(color: Color): Color =
    if (AppPrefs.einkOptimized && color == MaterialTheme.colorScheme.surfaceVariant)
        /**
         * Equality is exact, so a color merely close to surfaceVariant, or with a different alpha,
         * keeps its own value.
         */
        MaterialTheme.colorScheme.outlineVariant
    else color
