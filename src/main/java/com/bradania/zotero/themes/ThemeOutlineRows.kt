package com.bradania.zotero.themes

import com.bradania.zotero.companion.NoteOutline
import kotlin.math.abs
import kotlin.math.min

/**
 * The outline as one flat run of rows: headings, empty-section markers and
 * movable blocks. Drops are read off the rows by position.
 */
object ThemeOutlineRows {
    data class Frame(val top: Float, val bottom: Float)

    /** The flat, renderable form of the outline, which drag hit-tests run against. */
    sealed interface Row {
        /**
         * The kind prefix keeps a heading, an empty marker and a block with the same id from
         * sharing one entry in the frame map.
         */
        val id: String

        data class Heading(val section: NoteOutline.Section) : Row {
            override val id: String
                get() = HEADING_KEY + section.id
        }

        /**
         * A headed section below the top level that has no visible blocks.
         */
        data class Empty(val section: NoteOutline.Section) : Row {
            override val id: String
                get() = EMPTY_KEY + section.id
        }

        data class Block(
            val block: NoteOutline.Block,
            val sectionId: String,
        ) : Row {
            override val id: String
                get() = BLOCK_KEY + block.id
        }
    }

    /**
     * Where a dragged block would land, and the y of the drop line to draw.
     */
    data class BlockDrop(val destination: Destination, val lineY: Float)

    /**
     * Where a dragged section would land: before the section [beforeSectionId],
     * or at the end when it is null, and the y of the drop line to draw.
     */
    data class SectionDrop(val beforeSectionId: String?, val lineY: Float)

    /**
     * The measured row under [y]: the last row with a frame whose top is at or
     * above [y], else the first measured row; null when no row has a frame.
     */
    private fun rowAt(
        y: Float,
        rows: List<Row>,
        frames: Map<String, Frame>,
    ): Pair<Int, Frame>? {
        val measured =
            rows.indices.mapNotNull { index ->
                frames[rows[index].id]?.let { index to it }
            }
        /**
         * Rows are taken to be in top-to-bottom order; a pointer above every measured frame falls
         * back to the first measured row.
         */
        return measured.lastOrNull { (_, frame) -> frame.top <= y } ?: measured.firstOrNull()
    }

    fun blockDrop(
        y: Float,
        rows: List<Row>,
        frames: Map<String, Frame>,
        outline: NoteOutline,
        source: Int,
        collapsed: Set<String> = emptySet(),
        gap: Float = 0f,
    ): BlockDrop? {
        val (index, frame) = rowAt(y, rows, frames) ?: return null
        val slot =
            when (val row = rows[index]) {
                is Row.Block -> if (y < (frame.top + frame.bottom) / 2f) index else index + 1
                // Above the top of a heading or empty row means before it;
                // anywhere on it means after it.
                is Row.Heading, is Row.Empty -> if (y < frame.top) index else index + 1
            }
        val destination = destination(rows, outline, source, slot, collapsed) ?: return null
        // The line sits in the middle of the gap above the slot's row, or
        // below the row under the pointer when the slot's row has no frame.
        val lineY =
            when {
                slot == index -> frame.top - gap / 2f
                // A slot past the last row puts the line below the row under the pointer.
                slot >= rows.size || frames[rows[slot].id] == null -> frame.bottom + gap / 2f
                else -> frames.getValue(rows[slot].id).top - gap / 2f
            }
        return BlockDrop(destination, lineY)
    }

    fun sectionDrop(
        y: Float,
        sectionId: String,
        rows: List<Row>,
        frames: Map<String, Frame>,
        outline: NoteOutline,
        gap: Float = 0f,
    ): SectionDrop? {
        val allowed = outline.sectionDropPlaces(sectionId)
        // The nearest drop line to the pointer wins; with no framed heading and no allowed end,
        // there is no drop.
        return rows
            .filterIsInstance<Row.Heading>()
            .filter { it.section.id in allowed }
            .mapNotNull { heading ->
                // A heading without a frame is not a candidate.
                frames[heading.id]?.let { SectionDrop(heading.section.id, it.top - gap / 2f) }
            }.plus(
                // The end is a place too, below the last row, when it is allowed.
                listOfNotNull(
                    rows.lastOrNull()
                        ?.takeIf { null in allowed }
                        ?.let { frames[it.id] }
                        ?.let { SectionDrop(null, it.bottom + gap / 2f) },
                ),
            ).minByOrNull { abs(it.lineY - y) }
    }

    /**
     * The edge auto-scroll step: the band is a quarter of the height but never
     * more than [edge]. Inside the band the speed grows toward [maxStep] as
     * the pointer nears the edge; negative scrolls up. Steps below one pixel
     * are zero.
     */
    fun edgeScrollStep(
        y: Float,
        height: Float,
        edge: Float,
        maxStep: Float,
    ): Float {
        // For example, height 800 and edge 100 give a band of min(100, 200) = 100.
        val band = min(edge, height / 4f)
        if (band <= 0f) return 0f
        val step =
            when {
                // The cap matters when the pointer is past the edge: with band 100, maxStep 20 and
                // y = -50, the raw speed of 30 is held at 20, so the step is -20.
                y < band -> -minOf(maxStep, (band - y) / band * maxStep)
                y > height - band -> minOf(maxStep, (y - (height - band)) / band * maxStep)
                else -> 0f
            }
        // With band 100 and maxStep 20, y = 50 gives -10, while y = 99 gives -0.2 and returns 0.
        return if (abs(step) >= 1f) step else 0f
    }

    /** A section and an index into its blocks where a dragged block lands. */
    data class Destination(val sectionId: String, val index: Int)

    /** Opaque blocks whose body starts with "---" get no row. */
    fun shown(block: NoteOutline.Block): Boolean = block.kind != NoteOutline.Kind.OPAQUE || !block.body.startsWith("---")

    fun rows(
        outline: NoteOutline,
        collapsed: Set<String> = emptySet(),
    ): List<Row> =
        buildList {
            for (section in outline.sections) {
                if (section.headingLine != null) add(Row.Heading(section))
                // A collapsed headed section keeps its heading row but gets no block or empty
                // rows; a section without a heading is never collapsed.
                if (section.headingLine != null && section.id in collapsed) continue
                val visible = section.blocks.filter { it.movable && shown(it) }
                // Only sections below the top level get an empty marker; a top-level or unheaded
                // section with no visible blocks adds no rows.
                if (visible.isEmpty() && section.headingLine != null && section.level > 1) {
                    add(Row.Empty(section))
                }
                for (block in visible) add(Row.Block(block, section.id))
            }
        }

    /**
     * Where the block row at [source] lands when dropped at [slot], read from
     * the row above the slot: after a block, inside a heading's section (at
     * its end when collapsed), into an empty section, or, with nothing above,
     * into a lead-in section without a heading.
     */
    fun destination(
        rows: List<Row>,
        outline: NoteOutline,
        source: Int,
        slot: Int,
        collapsed: Set<String> = emptySet(),
    ): Destination? {
        if (source !in rows.indices || rows[source] !is Row.Block) return null
        // The neighbouring rows of the slot, skipping the dragged row itself.
        val clamped = slot.coerceIn(0, rows.size)
        // The dragged row is skipped on both sides, so dropping just above or below it still reads
        // its real neighbours and the block lands where it already sits.
        val above = (0 until clamped).lastOrNull { it != source }?.let(rows::get)
        val below = (clamped until rows.size).firstOrNull { it != source }?.let(rows::get)
        return when (above) {
            is Row.Block -> {
                val section = outline.section(above.sectionId) ?: return null
                val index =
                    section.blocks.indexOfFirst { it.id == above.block.id }
                        .takeIf { it >= 0 } ?: return null
                // The index counts every block in the section, hidden and unmovable ones too, so
                // the block lands directly after the block above it in the full list.
                Destination(above.sectionId, index + 1)
            }
            is Row.Heading -> {
                val section = above.section
                if (section.id in collapsed) {
                    // A collapsed section takes the block at its very end, after any hidden
                    // blocks.
                    Destination(section.id, section.blocks.size)
                } else {
                    // Before the block below when it belongs to this section,
                    // else at the first movable block.
                    val position = position(below, section)
                    Destination(section.id, position ?: firstMovable(section))
                }
            }
            is Row.Empty -> Destination(above.section.id, firstMovable(above.section))
            null -> {
                val section = outline.sections.firstOrNull() ?: return null
                // A note whose first section has a heading has no lead-in.
                if (section.headingLine != null) return null
                position(below, section)?.let { Destination(section.id, it) }
            }
        }
    }

    private fun position(
        row: Row?,
        section: NoteOutline.Section,
    ): Int? {
        val below = row as? Row.Block ?: return null
        if (below.sectionId != section.id) return null
        val index = section.blocks.indexOfFirst { it.id == below.block.id }
        return index.takeIf { it >= 0 }
    }

    /** The index of the section's first movable block, or its block count when none is. */
    private fun firstMovable(section: NoteOutline.Section): Int {
        val index = section.blocks.indexOfFirst { it.movable }
        return if (index < 0) section.blocks.size else index
    }

    const val HEADING_KEY = "h:"

    const val EMPTY_KEY = "e:"
    const val BLOCK_KEY = "b:"
}
