package com.bradania.zotero.ink

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.sqrt

/**
 * Ink state for one note sheet: the stored strokes, the stroke being drawn, the tool, and the undo and
 * redo stacks.
 *
 * @param write Adds and erases strokes in one write; returns whether the write was kept.
 * @param mint A fresh stroke id.
 * @param onFirstEdit Called after the first kept write.
 * @param mayEdit Asked when an edit starts, until it answers true; false blocks the edit.
 */
class NoteInkSheet(
    private val write: suspend (add: List<NoteStroke>, erase: Set<String>) -> Boolean,
    private val mint: () -> String,
    private val onFirstEdit: () -> Unit = {},
    private val mayEdit: () -> Boolean = { true },
    private var gatePassed: Boolean = false,
) {
    /** The strokes as the sheet shows them. */
    var strokes: List<StoredStroke> by mutableStateOf<List<StoredStroke>>(emptyList())
        private set

    /** The stroke under the hand, or null when nothing is being drawn. */
    var live: List<InkPoint>? by mutableStateOf(null)
        private set

    var tool by mutableStateOf(Tool.PEN)

    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set

    /** Whether a write has been kept on this sheet. */
    var wrote: Boolean = false
        private set

    /** Writes and undo/redo steps run under this lock. */
    private val busy = Mutex()

    private val undoSteps = ArrayDeque<Step>()
    private val redoSteps = ArrayDeque<Step>()

    private class Step(
        /** True when the step added strokes, false when it erased them. */
        val adds: Boolean,
        var strokes: List<StoredStroke>,
    )

    /** Adopts the stored strokes, unless a stroke is being drawn or a write is still unsettled. */
    fun take(fromStore: List<StoredStroke>) {
        // While anything is unsettled, stored strokes would lack the local change, so they are
        // ignored.
        if (live == null && unsettled <= 0) {
            strokes = fromStore
        }
    }

    private var owed: Boolean = false

    /** True once after a kept write, then false until the next one. */
    fun takeOwed(): Boolean {
        val was = owed
        owed = false
        return was
    }

    /** Switches to the pen if editing is allowed; false otherwise. */
    fun beginWriting(): Boolean {
        if (!gate()) return false
        tool = Tool.PEN
        return true
    }

    fun penDown(point: InkPoint) {
        live = listOf(point)
    }

    fun penMove(points: List<InkPoint>) {
        val line = live ?: return
        // Empty batches and moves without a pen down are ignored.
        if (points.isNotEmpty()) live = line + points
    }

    /** Drops the stroke being drawn. */
    fun penCancel() {
        live = null
    }

    /**
     * Turns the stroke being drawn into a stored stroke and puts it on the sheet.
     *
     * Null when nothing is being drawn. A single point is padded to two.
     */
    fun lift(colorArgb: Int, width: Float): StoredStroke? {
        val line = live ?: return null
        live = null
        // A single tap becomes a two-point stroke with a time 0.001 later, so it has one
        // zero-length segment that strokeAt and distance can measure.
        val padded =
            if (line.size < 2) line + line.first().copy(t = line.first().t + 0.001) else line
        val stroke = StoredStroke(
            mint(),
            colorArgb,
            width,
            padded.map { Offset(it.x.toFloat(), it.y.toFloat()) },
            padded.map { it.t.toFloat() },
            padded.map { it.pressure.toFloat() },
        )
        strokes = strokes + stroke
        // Lifting counts the stroke as unsettled, so take leaves it on the sheet. commit lowers
        // the count, so every lifted stroke must be passed to commit.
        unsettled++
        return stroke
    }

    /**
     * Writes a lifted stroke, if editing is allowed.
     *
     * The stroke stands in [strokes] while it is written and is removed if the write is not kept.
     */
    suspend fun commit(stroke: StoredStroke): Boolean {
        val kept = try {
            gate() && change(add = listOf(stroke), erase = emptyList()) {
                Step(adds = true, strokes = listOf(stroke))
            }
        } finally {
            // This runs even when the gate refuses or the write throws, so the count from lift
            // always drops.
            unsettled--
        }
        if (!kept) strokes = strokes.filter { it.id != stroke.id }
        return kept
    }

    /** The topmost stroke within [radius] of a point. */
    fun strokeAt(x: Float, y: Float, radius: Float): StoredStroke? = strokes.findLast { stroke ->
        val reach = stroke.width / 2 + radius
        // A hit counts when the point is within half the stroke width plus the radius of any
        // segment.
        stroke.points.zipWithNext().any { (a, b) -> distance(x, y, a, b) <= reach } ||
            stroke.points.size == 1 && distance(x, y, stroke.points[0], stroke.points[0]) <= reach
    }

    /** Erases the stroke under a point, and puts it back if the write is not kept. */
    suspend fun eraseAt(x: Float, y: Float, radius: Float): Boolean {
        val hit = strokeAt(x, y, radius) ?: return false
        if (!gate()) return false
        // The stroke leaves the sheet before the write, so the erase shows at once.
        strokes = strokes.filterNot { it.id == hit.id }

        val kept = change(add = emptyList(), erase = listOf(hit)) {
            Step(adds = false, strokes = listOf(hit))
        }
        if (!kept) strokes = strokes + hit
        return kept
    }

    suspend fun undo() = step(undoSteps, redoSteps)

    suspend fun redo() = step(redoSteps, undoSteps)

    // Undo and redo share the lock with change, so steps and writes never interleave.
    private suspend fun step(from: ArrayDeque<Step>, to: ArrayDeque<Step>) = busy.withLock {
        val step = from.removeLastOrNull() ?: return@withLock

        // A step that added is reversed by erasing; one that erased is reversed by adding copies under
        // fresh ids, and every recorded step is updated to point at the copies.
        if (step.adds == (from === undoSteps)) {
            // Undoing an add and redoing an erase both take the strokes off the sheet. The sheet
            // changes even when the write is not kept.
            strokes = strokes.filterNot { stroke -> step.strokes.any { it.id == stroke.id } }
            writeLocked(add = emptyList(), erase = step.strokes)
        } else {
            val back = step.strokes.map { it.copy(id = mint()) }
            strokes = strokes + back
            if (!writeLocked(add = back, erase = emptyList())) {
                // The copies were not stored, so they leave the sheet and the step stays where it was.
                strokes = strokes.filterNot { stroke -> back.any { it.id == stroke.id } }
                from.addLast(step)
                return@withLock
            }
            val renamed = step.strokes.map { it.id }.zip(back).toMap()
            // The popped step is no longer in either stack, so it is added here to be renamed as
            // well. Later steps then erase the copies' ids, not ids already gone from the store.
            for (other in undoSteps + redoSteps + step) {
                other.strokes = other.strokes.map { renamed[it.id] ?: it }
            }
        }
        to.addLast(step)
        refreshSteps()
    }

    /** Writes under the lock and, if the write is kept, records the step and clears redo. */
    private suspend fun change(add: List<StoredStroke>, erase: List<StoredStroke>, record: () -> Step) = busy.withLock {
        val kept = writeLocked(add, erase)
        if (kept) {
            undoSteps += record()
            // A new kept edit drops every redo step.
            redoSteps.clear()
            refreshSteps()
        }
        kept
    }

    private suspend fun writeLocked(add: List<StoredStroke>, erase: List<StoredStroke>): Boolean {
        // Counted as unsettled so that take does not replace the strokes while the write runs.
        unsettled++
        try {
            // Erase ids become a set, so a stroke listed twice is erased once.
            if (!write(add.map { NoteStroke.of(it) }, erase.mapTo(HashSet()) { it.id })) return false
        } finally { unsettled-- }
        owed = true
        if (!wrote) {
            wrote = true
            onFirstEdit()
        }
        return true
    }

    /** Lifted strokes and writes in flight that have not settled yet. */
    private var unsettled = 0

    /** Asks [mayEdit] until it answers true; after that editing stays allowed. */
    private fun gate(): Boolean {
        if (gatePassed) return true
        // mayEdit is asked again on each edit until it answers true, and never after that.
        gatePassed = mayEdit()
        return gatePassed
    }

    private fun refreshSteps() {
        canUndo = undoSteps.isNotEmpty()
        canRedo = redoSteps.isNotEmpty()
    }

    /** The view height, or 500 past the lowest ink when that is taller. */
    fun sheetHeight(viewHeight: Float): Float {
        // For example, the lowest ink at y 800 in a 1000 view gives 1300. With no ink below 0, the
        // view height is kept.
        val last = strokes.maxOfOrNull { stroke -> stroke.points.maxOfOrNull { it.y } ?: 0f } ?: 0f
        val under = live?.maxOfOrNull { it.y.toFloat() } ?: 0f
        val bottom = maxOf(last, under)
        return if (bottom > 0f) maxOf(viewHeight, bottom + 500f) else viewHeight
    }

    enum class Tool { PEN, ERASER }

    /** One touch sample in view coordinates. */
    data class Sample(
        val position: Offset,
        val millis: Long,
        val pressure: Double,
    )

    /** One touch: feeds samples to the pen or the eraser, and commits the stroke on release. */
    inner class Touch(
        /** Sample positions and widths are divided by this. */
        private val zoom: Float,
        private val startMillis: Long,
        val erasing: Boolean,
        eraseRadiusPx: Float,
        private val launch: (suspend () -> Unit) -> Unit,
    ) {
        private var started = false
        /**
         * Kept in sheet units. For example, 24 px at zoom 2 gives 12.
         */
        private val eraseRadius = eraseRadiusPx / zoom

        fun along(samples: List<Sample>) {
            val last = samples.lastOrNull() ?: return
            if (erasing) {
                launch {
                    // Only the last sample of each batch erases, each in its own launch.
                    eraseAt(last.position.x / zoom, last.position.y / zoom, eraseRadius)
                }
            } else {
                val points = samples.map {
                    NoteInk.areaPoint(
                        it.position,
                        zoom,
                        (it.millis - startMillis) / 1000.0,
                        it.pressure,
                    )
                }
                if (started) {
                    penMove(points)
                } else {
                    started = true
                    // The first batch starts the stroke with its first point and appends the rest.
                    penDown(points.first())
                    penMove(points.drop(1))
                }
            }
        }

        /** Lifts the stroke being drawn and commits it in the background. */
        fun release(colorArgb: Int, widthPx: Float) {
            if (erasing) return
            // The width is stored in sheet units, so 6 px at zoom 2 becomes 3.
            val stroke = lift(colorArgb, widthPx / zoom) ?: return
            launch { commit(stroke) }
        }

        fun cancel() {
            if (!erasing) penCancel()
        }
    }

    companion object {
        /** Distance from a point to the segment from [a] to [b]. */
        internal fun distance(x: Float, y: Float, a: Offset, b: Offset): Float {
            val dx = b.x - a.x
            val dy = b.y - a.y
            val lengthSquared = dx * dx + dy * dy
            // A zero-length segment measures to its point. Clamping keeps the nearest point on the
            // segment. For example, (5,5) against (0,0)–(10,0) gives t 0.5 and distance 5.
            val t = if (lengthSquared == 0f) 0f
            else (((x - a.x) * dx + (y - a.y) * dy) / lengthSquared).coerceIn(0f, 1f)
            val cx = a.x + t * dx
            val cy = a.y + t * dy
            return sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy))
        }
    }
}
