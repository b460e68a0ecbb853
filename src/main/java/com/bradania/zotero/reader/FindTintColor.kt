package com.bradania.zotero.reader

import com.bradania.zotero.R

/**
 * The find-bar tint colours, each carrying two tints: one for light pages and one for
 * dark, plus the string resource that names it.
 */
internal enum class FindTintColor(val light: Int, val dark: Int, val label: Int) {
    /**
     * These literals exceed Int.MAX_VALUE, so Kotlin reads them as Long; toInt keeps the 32 ARGB
     * bits with full alpha.
     */
    RED(0xFFEB423A.toInt(), 0xFFFF7A70.toInt(), R.string.color_red),
    YELLOW(0xFFFACC15.toInt(), 0xFFFFE258.toInt(), R.string.color_yellow),
    ORANGE(0xFFF99216.toInt(), 0xFFFFB24A.toInt(), R.string.color_orange),
    GREEN(0xFF34BE64.toInt(), 0xFF6EE898.toInt(), R.string.color_green),
    BLUE(0xFF00B8C7.toInt(), 0xFF5ADCFA.toInt(), R.string.color_blue),
    PINK(0xFFF472B6.toInt(), 0xFFFF9ED2.toInt(), R.string.color_pink),
    ;

    /**
     * Dark pages get the lighter tint of each pair.
     */
    fun on(darkPages: Boolean): Int = if (darkPages) dark else light
}
