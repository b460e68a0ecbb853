package com.bradania.zotero.reader

/**
 * The split panes and a narrow window: a narrow window offers no split, a narrowing collapses an
 * open split and the widening after it restores it.
 */
object CompactWidthSplit {
    /** What a width change does to the split. */
    enum class Step { COLLAPSE, RESTORE }

    /** Whether a split may be opened in a window of this width. */
    fun offered(compact: Boolean): Boolean = !compact

    /** Whether reading mode shows the PDF beside it: wanted, and the window is wide enough. */
    fun readingSplitShown(wanted: Boolean, compact: Boolean): Boolean = wanted && offered(compact)

    /** Remembers a split that a narrowing collapsed, so the next widening restores it. */
    class Latch {
        private var compact: Boolean? = null
        private var collapsed = false

        /** The step for a width report; null when the width did not change or nothing follows. */
        fun widthChanged(compact: Boolean, dualPane: Boolean): Step? {
            val before = this.compact
            this.compact = compact
            // Repeated reports of the same width change nothing.
            if (before == compact) return null
            return when {
                compact && dualPane -> {
                    collapsed = true
                    Step.COLLAPSE
                }
                !compact && collapsed -> {
                    collapsed = false
                    Step.RESTORE
                }
                else -> null
            }
        }
    }
}
