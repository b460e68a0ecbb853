package com.bradania.zotero.reader

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlin.math.ceil

/**
 * The bottom column where reader UI declares its footprint.
 *
 * Each contributor reports its own measured bounds here under a key and
 * lifts itself clear of whatever else is reported; the column carries no
 * fixed constants and stands still while nothing is docked.
 *
 * Two details:
 *  * the lift is rounded up to whole pixels by [wholePixels];
 *  * the combined lift is clamped at zero.
 */
class BottomDock {

    /**
     * Snapshot state, so composables reading lift() recompose when a panel reports or withdraws.
     */
    private val panels = mutableStateMapOf<String, Rect>()

    fun report(key: String, bounds: Rect) {
        // Only mutate on a real change: this is called from onGloballyPositioned
        if (panels[key] != bounds) panels[key] = bounds
    }

    fun withdraw(key: String) {
        panels.remove(key)
    }

    /**
     * Vertical lift (px) that keeps [disc] clear of everything currently
     * docked. Only panels whose keys [clearOf] accepts are considered.
     */
    fun lift(disc: Rect, gap: Float, clearOf: (String) -> Boolean = { true }): Float =
        liftOver(panels.filterKeys(clearOf).values, disc, gap)

    companion object {
        /** Key for the guide disc. */
        const val GUIDE = "guide"

        /** Key for the page chrome, which the guide disc does not clear. */
        const val PAGE_CHROME = "pageChrome"

        /** Panels the guide reacts to, by exemption. See [PAGE_CHROME]. */
        val discClearsOf: (String) -> Boolean = { it != PAGE_CHROME }

        /** Sub-pixel movement is invisible and only churns recomposition. */
        fun moved(was: Rect?, now: Rect): Boolean {
            // The first report always counts as movement.
            if (was == null) return true
            // Each edge is tested separately: a 0.4 px drift on every edge is still "not moved".
            return abs(now.left - was.left) >= HALF_PIXEL ||
                abs(now.top - was.top) >= HALF_PIXEL ||
                abs(now.right - was.right) >= HALF_PIXEL ||
                abs(now.bottom - was.bottom) >= HALF_PIXEL
        }

        private const val HALF_PIXEL = 0.5f

        /**
         * Lift that clears [disc] over [panels]: zero when already clear,
         * else just enough that the disc's bottom sits [gap] px above the
         * deepest overlapping panel's top.
         */
        fun liftOver(panels: Collection<Rect>, disc: Rect, gap: Float): Float {
            // Zero-width or zero-height panels never lift the disc. Rect.overlaps ignores touching
            // edges, so a panel just below the disc but within the gap adds no lift. Example: disc
            // bottom 900, panel top 850, gap 25 gives a lift of 75.
            val maxOverlap = panels
                .filter { it.width > 0f && it.height > 0f && disc.overlaps(it) }
                .maxOfOrNull { disc.bottom - it.top + gap }
            // Never negative: the dock never pulls UI downward.
            return (maxOverlap ?: 0f).coerceAtLeast(0f)
        }

        /** Lift rounded *up* to whole pixels. */
        fun wholePixels(lift: Float): Float = ceil(lift)
    }
}
