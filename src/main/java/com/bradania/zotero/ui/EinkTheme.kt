package com.bradania.zotero.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * Typography for an e-ink profile: every slot of the stock Material 3 scale resized through [EinkUi.fontSize], with
 * an `sp` line height scaled by the same factor as its text.
 */
fun einkTypography(systemFontScale: Float): Typography {
    // Starts from the stock Typography(), so fonts or styles set on another Typography are not
    // carried over.
    val base = Typography()
    fun TextStyle.scaled(): TextStyle {
        // The scaling math works in sp; an em or unspecified size is returned as is.
        if (!fontSize.isSp) return this
        val scaledSp = EinkUi.fontSize(fontSize.value, systemFontScale)
        val scaledLineHeight = if (lineHeight.isSp)
            // Example at system scale 1: a 16sp style with 24sp line height becomes 18.4sp (16 ×
            // 1.15), and its line height becomes 27.6sp (24 × 18.4 / 16).
            EinkUi.lineHeight(lineHeight.value, fontSize.value, scaledSp).sp else lineHeight
        return copy(fontSize = scaledSp.sp, lineHeight = scaledLineHeight)
    }
    return base.copy(
        displayLarge = base.displayLarge.scaled(),
        displayMedium = base.displayMedium.scaled(),
        displaySmall = base.displaySmall.scaled(),
        headlineLarge = base.headlineLarge.scaled(),
        headlineMedium = base.headlineMedium.scaled(),
        headlineSmall = base.headlineSmall.scaled(),
        titleLarge = base.titleLarge.scaled(),
        titleMedium = base.titleMedium.scaled(),
        titleSmall = base.titleSmall.scaled(),
        bodyLarge = base.bodyLarge.scaled(),
        bodyMedium = base.bodyMedium.scaled(),
        bodySmall = base.bodySmall.scaled(),
        labelLarge = base.labelLarge.scaled(),
        labelMedium = base.labelMedium.scaled(),
        labelSmall = base.labelSmall.scaled(),
    )
}

/**
 * Adjusts an already-built scheme for e-ink: only `onSurfaceVariant`, `outline` and `outlineVariant` are replaced
 * with fixed greys; every other role is left untouched.
 */
fun ColorScheme.forEink(dark: Boolean): ColorScheme = if (dark) {
    // Dark schemes get light greys and light schemes dark greys; the rest of the scheme comes
    // through copy unchanged.
    copy(
        onSurfaceVariant = Color(0xFFE0E3E3),
        outline = Color(0xFFB5B9BB),
        outlineVariant = Color(0xFF7A7F81),
    )
} else {
    copy(
        onSurfaceVariant = Color(0xFF2B2924),
        outline = Color(0xFF4F4B43),
        outlineVariant = Color(0xFF8E897E),
    )
}
