package com.bradania.zotero.ui

/**
 * The e-ink compensation vocabulary in one place — the numbers **and** the math that turns a user's font-size setting
 * into the rendered sizes.
 */
object EinkUi {
    /** Typography scales by up to this, but never past [MAX_COMBINED_SCALE] combined with the system font scale. */
    const val TEXT_SCALE = 1.15f

    /** The total text scale (system setting × app scale) is capped here. */
    const val MAX_COMBINED_SCALE = 1.3f

    /** e-ink readability floor for scaled text, in sp. */
    const val MIN_TEXT_SP = 14f

    /** Stroke width for hairlines. */
    const val HAIRLINE_DP = 1.5f

    /** Guaranteed touch-box minimum. */
    const val MIN_TOUCH_TARGET_DP = 52f

    /** Clamps a (possibly garbage) system font scale, then the **total** scale to [MAX_COMBINED_SCALE] — the boost yields. */
    fun textScale(systemFontScale: Float): Float =
        (MAX_COMBINED_SCALE / sane(systemFontScale)).coerceIn(1f, TEXT_SCALE)

    /**
     * Final sp for text with design size [baseSp]: scaled, floored at [MIN_TEXT_SP] divided by the system font scale,
     * and never below [baseSp].
     */
    fun fontSize(baseSp: Float, systemFontScale: Float): Float {
        // The floor is divided by the system scale because sp is multiplied by it when rendered.
        // So 14sp / 1.2 still draws at the size of 14sp at scale 1.
        val sane = sane(systemFontScale)
        // Examples: scale 1, 11sp gives 14 (floor beats 12.65). Scale 1.3 makes the boost 1, so
        // 11sp stays 11. Scale 1.2, 16sp gives about 17.33 (boost 1.3 / 1.2).
        return maxOf(textScale(sane) * baseSp, maxOf(MIN_TEXT_SP / sane, baseSp))
    }

    /** A non-finite or non-positive system font scale counts as 1. */
    private fun sane(systemFontScale: Float): Float =
        systemFontScale.takeIf { it.isFinite() && it > 0f } ?: 1f

    /** Scales an explicit line height by the same factor as its text. A non-positive [baseSp] passes it through untouched. */
    fun lineHeight(baseLineSp: Float, baseSp: Float, newSp: Float): Float =
        if (baseSp > 0f) baseLineSp * newSp / baseSp else baseLineSp
}
