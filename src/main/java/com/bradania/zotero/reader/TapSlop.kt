package com.bradania.zotero.reader

/**
 * How far, in dp, a pen may drift horizontally ([X_DP]) and vertically ([Y_DP])
 * and still count as a tap.
 */
internal object TapSlop {
    /**
     * Both values are in dp, so scale by display density before comparing with pixel offsets.
     */
    const val X_DP: Float = 6f
    const val Y_DP: Float = 8f
}
