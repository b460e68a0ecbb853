package com.bradania.zotero.reader

import androidx.compose.runtime.Stable
import com.bradania.zotero.ui.DeviceRole

/**
 * The reader's tool set: one order spanning the whole bar, and which tools are shown at all.
 * `SYNC` is excluded independently of the `enabled` set: it only shows when syncing is possible.
 */
@Stable
data class ReaderToolbarLayout(
    val order: List<ReaderTool>,
    val enabled: Set<ReaderTool>,
) {
    /** Enabled tools in the bar's order; `SYNC` only when [canSync]. */
    fun visible(canSync: Boolean): List<ReaderTool> =
        order.filter {
            // Enabled alone isn't enough for SYNC: it is dropped whenever canSync is false.
            it in enabled && !(it == ReaderTool.SYNC && !canSync)
        }

    /** Nudges [tool] [delta] slots in the order; clamps at the ends. */
    fun moved(
        tool: ReaderTool,
        delta: Int,
    ): ReaderToolbarLayout {
        val from = order.indexOf(tool)
        // The target is clamped, so a delta beyond the ends parks the tool first or last. A tool
        // not in the order gives a from of -1 and returns this unchanged.
        val to = (from + delta).coerceIn(0, order.lastIndex)
        if (from < 0 || to == from) return this
        // Remove first, then insert at the target in the shortened list. The tool lands exactly at
        // index to: moving B by +2 in [A,B,C,D] gives [A,C,D,B].
        return copy(order = order.toMutableList().apply { add(to, removeAt(from)) })
    }

    /**
     * Only membership flips; the order is untouched, so a re-enabled tool reappears in its old
     * slot.
     */
    fun toggled(tool: ReaderTool): ReaderToolbarLayout =
        copy(enabled = if (tool in enabled) enabled - tool else enabled + tool)

    companion object {
        /** How many tools the rail holds. */
        const val RAIL_CAPACITY = 6

        /**
         * The desktop order: the listed tools lead, the rest keep definition order, and
         * Highlight-Pen, Pen and Ink Color close the bar.
         */
        val DESKTOP_ORDER: List<ReaderTool> =
            run {
                // completed() would leave these three at their definition positions. Filtering
                // them out and re-appending moves them to the end in this order.
                val penTail = listOf(ReaderTool.HIGHLIGHT_PEN, ReaderTool.PEN, ReaderTool.INK_COLOR)
                completed(
                    listOf(
                        ReaderTool.FIND,
                        ReaderTool.HIGHLIGHT,
                        ReaderTool.STICKY,
                        ReaderTool.UNDERLINE,
                        ReaderTool.RECT_HIGHLIGHT,
                        ReaderTool.ANNOTATION_LIST,
                    ),
                ).filter { it !in penTail } + penTail
            }

        /** What the bar leads with on a phone; the remaining tools follow in definition order. */
        val MOBILE_HEAD: List<ReaderTool> =
            listOf(
                ReaderTool.FIND,
                ReaderTool.HIGHLIGHT,
                ReaderTool.HIGHLIGHT_PEN,
                ReaderTool.STICKY,
                ReaderTool.INK_COLOR,
            )

        /**
         * Factory arrangement for a device [role]. Desktops get [DESKTOP_ORDER], phones
         * [MOBILE_HEAD] followed by the other tools, both with every tool enabled. On e-ink the
         * [factory] layout is used.
         */
        fun factory(
            role: DeviceRole,
            eInk: Boolean = false,
        ): ReaderToolbarLayout =
            if (eInk) {
                // E-ink ignores role and uses plain definition order.
                factory
            } else if (role == DeviceRole.DESKTOP) {
                ReaderToolbarLayout(DESKTOP_ORDER, ReaderTool.entries.toSet())
            } else {
                ReaderToolbarLayout(completed(MOBILE_HEAD), ReaderTool.entries.toSet())
            }

        /** Every tool in definition order, all enabled; the default fallback of [decode]. */
        val factory = ReaderToolbarLayout(ReaderTool.entries, ReaderTool.entries.toSet())

        /**
         * Tools added in later versions: on [decode] they are enabled when the stored order
         * doesn't list them yet.
         */
        val ADDED_LATER: Set<ReaderTool> =
            setOf(
                ReaderTool.PEN,
                ReaderTool.IMAGE,
                ReaderTool.FREE_TEXT,
            )

        /**
         * A reader preset as a layout: its leading tools take the bar's head; [enabled] is
         * passed through unchanged.
         */
        fun fromPreset(
            preset: ReaderToolbarPreset,
            enabled: Set<ReaderTool>,
        ): ReaderToolbarLayout = ReaderToolbarLayout(completed(preset.leading), enabled)

        /**
         * [head] (without duplicates) followed by every [tail] tool not already in it: the leading
         * tools are listed deliberately, the rest keep their order.
         */
        fun completed(
            head: List<ReaderTool>,
            tail: List<ReaderTool> = ReaderTool.entries,
        ): List<ReaderTool> = head.distinct() + tail.filter { it !in head }

        /**
         * Decodes the stored CSVs; a missing or unreadable order falls back to [fallback]'s order,
         * missing enabled names to all tools.
         */
        fun decode(
            orderNames: String?,
            enabledNames: Set<String>?,
            fallback: ReaderToolbarLayout = factory,
        ): ReaderToolbarLayout {
            // Unknown names are dropped one by one. If none parse, stored is null and the fallback
            // order is used instead.
            val stored =
                orderNames
                    ?.split(',')
                    ?.mapNotNull { runCatching { ReaderTool.valueOf(it) }.getOrNull() }
                    ?.takeIf(List<ReaderTool>::isNotEmpty)
            // Stored orders without Pen get it inserted just before Highlight-Pen.
            val order =
                stored?.let(::migrated)?.let { completed(it, fallback.order) }
                    ?: fallback.order
            // Null enabledNames enables every tool. ADDED_LATER is only consulted when a stored
            // order parsed, so a stored order that lacks a tool marks it as new.
            val enabled =
                enabledNames
                    ?.mapNotNullTo(mutableSetOf()) { runCatching { ReaderTool.valueOf(it) }.getOrNull() }
                    // Later-added tools that the stored order doesn't list are enabled.
                    ?.let { if (stored != null) it + ADDED_LATER.filter { tool -> tool !in stored } else it }
                    ?: ReaderTool.entries.toSet()
            return ReaderToolbarLayout(order, enabled)
        }

        // The stored order must be checked before completed() runs. Afterwards every tool is
        // present, and a missing Pen could no longer be detected.
        private fun migrated(stored: List<ReaderTool>): List<ReaderTool> =
            when {
                ReaderTool.PEN in stored -> {
                    stored
                }

                // indexOf is taken before the insert, so Pen lands in Highlight-Pen's old slot and
                // Highlight-Pen shifts right. Without Highlight-Pen, completed() appends Pen where
                // the fallback order places it.
                ReaderTool.HIGHLIGHT_PEN in stored -> {
                    stored
                        .toMutableList()
                        .apply { add(indexOf(ReaderTool.HIGHLIGHT_PEN), ReaderTool.PEN) }
                }

                else -> {
                    stored
                }
            }
    }
}
