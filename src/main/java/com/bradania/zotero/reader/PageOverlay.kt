package com.bradania.zotero.reader

import android.graphics.Canvas

/** Something drawn over a page. */
interface PageOverlay {
    /** Whether [draw] gets a canvas that moves with the page. */
    val ridesThePage: Boolean get() = true

    /**
     * By default nothing is drawn, so an overlay that only handles taps need not override this.
     */
    fun draw(canvas: Canvas) {}
    /**
     * This has no default, so every overlay must implement it.
     */
    fun clear()

    /** A tap at view coordinates; true when the overlay handled it. */
    fun tap(x: Float, y: Float, settled: Boolean): Boolean = false
}
