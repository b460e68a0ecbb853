package com.bradania.zotero.reader

/**
 * How "primitive" a bar looks. The bar's structure and actions are fixed; only
 * its visual tightness varies, and text labels are the first thing dropped as
 * we get tighter.
 */
enum class BarStyle {
    /** Wide: icons with labels. */
    LABELLED,
    /** Tight: labels dropped, icons only. */
    TIGHT,
    /** Primitive: a row of small icon/mark glyphs. */
    ICONS,
}
