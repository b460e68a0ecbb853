package com.bradania.zotero.reading

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.ReadingBucket
import com.bradania.zotero.ink.StoredStroke
import com.bradania.zotero.ink.wireColor
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.reader.ReaderPalette
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reading-mode ink for one document: tool state, placement of the stored
 * strokes against the current layout, pen commits, erasing and undo/redo,
 * all on top of [InkDocModel]'s stroke store.
 */
class ReadingInkController(
    private val ink: InkDocModel,
    private val documentId: String,
    private val scope: CoroutineScope,
    private val onArm: () -> Unit = {},
    /** Passed to the paywall checks as the free-surface flag. See [requireFor]. */
    private val freeSurface: Boolean = false,
) {
    enum class Tool { PEN, ERASER }

    /** Whether [ink] persists strokes; nothing is drawn, erased or stored without it. */
    val available: Boolean get() = ink.persistent

    var enabled by mutableStateOf(AppPrefs.inkEnabled)

    var armed: Tool? by mutableStateOf(null)
        private set

    /** Hides the reading ink overlay while true. */
    var hidden by mutableStateOf(false)

    /** The reading ink currently shown, keyed by bucket. */
    var buckets by mutableStateOf<Map<Long, ReadingBucket>>(emptyMap())
        private set

    /** The latest placement of the stored buckets against the current document. */
    var placement by mutableStateOf(ReadingInkPlacement.Result.EMPTY)
        private set

    /** Notes for ink that the latest placement could not show. */
    val unplacedNotes: List<ReadingUnplacedInk.Note> by derivedStateOf {
        ReadingUnplacedInk.notes(placement)
    }

    /** In-progress stroke of the armed pen, drawn by the host. */
    var live: LiveStroke? by mutableStateOf(null)

    private var items: List<ReadingItem> = emptyList()
    private var sources: Map<String, SourceBlock> = emptyMap()
    private val placer = ReadingInkPlacer()

    /** Paper built from the current sources; null when there are none. */
    private var paper: ReadingInkPaper? = null

    /** Bumped by every [refresh]; results of an older refresh are not published. */
    private var generation = 0

    /** A stroke being drawn on item [itemId], in screen points. */
    class LiveStroke(
        val itemId: String,
        val points: List<Offset>,
        val colorArgb: Int,
        val widthPx: Float,
    )

    val penArmed: Boolean get() = armed == Tool.PEN
    val eraserArmed: Boolean get() = armed == Tool.ERASER

    /** The current pen colour as ARGB. */
    val penColorArgb: Int get() = ReaderPalette.argbOf(ReaderPalette.penRgb(AppPrefs.penPaletteIndex))

    /** The current pen width in pixels at [density]. */
    fun penWidthPx(density: Float): Float = AppPrefs.penWidthPt * density

    // ─── Tool state ───

    /**
     * Arm [tool], or disarm with null. Arming a tool that is not already armed
     * passes its paywall gate first; arming anything then calls [onArm].
     */
    fun arm(tool: Tool?) {
        // Re-arming the tool that is already armed skips the gate. Disarming with null never asks
        // it.
        if (tool != null && tool != armed) {
            val gate = if (tool == Tool.PEN) GatedAction.READING_PEN else GatedAction.ERASER
            if (!Paywall.requireFor(gate, freeSurface)) return
        }
        armed = tool
        // onArm runs on every successful arm, including re-arming the same tool.
        if (tool != null) onArm()
    }

    fun toggle(tool: Tool) {
        arm(if (armed == tool) null else tool)
    }

    /** Re-place the stored ink in the background. */
    fun reload() {
        scope.launch { refresh() }
    }

    /** Show [items] with their [sources] and re-place the stored ink against them. */
    fun show(
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock> = emptyMap(),
    ) {
        this.items = items
        this.sources = sources
        // With no sources, start contexts get a null paper.
        paper = if (sources.isEmpty()) null else ReadingInkPaper.of(sources)
        reload()
    }

    /** Collect source anchors and place reading marks against the current layout. */
    private suspend fun refresh() {
        // Each refresh takes a new generation number. A placement is published only while no later
        // refresh has started and the model still holds the same doc object that the evidence was
        // read from.
        val current = ++generation
        val activeItems = items
        val activeSources = sources
        val activeStore = ink.readingEvidence()
        // Publish the quick placement right away; the full placement follows
        // after a short debounce unless nothing changed.
        val quick = placer.quick(activeStore, activeItems, activeSources)
        if (quick != null) {
            if (current == generation && ink.doc === activeStore?.doc) publish(quick.result)
            if (quick.unchanged) return
            // Debounce before the full placement. A refresh started during the wait supersedes
            // this one, so bursts of edits lead to one full placement.
            delay(400L)
            // The doc identity is checked again at publish time, since the model's doc can change
            // while the placement is running.
            if (current != generation) return
        }
        val placed = placer.place(activeStore, activeItems, activeSources)
        if (current == generation && ink.doc === activeStore?.doc) publish(placed)
    }

    private fun publish(result: ReadingInkPlacement.Result) {
        buckets = result.shown
        placement = result
    }

    /**
     * The drawable strokes of one shown bucket under [geometry]; empty when
     * the bucket is not shown. Strokes that do not resolve are left out.
     */
    fun resolved(bucketKey: Long, geometry: InkGeometry, density: Float): List<ResolvedStroke> {
        val bucket = buckets[bucketKey] ?: return emptyList()
        return bucket.strokes.mapNotNull { stroke ->
            ReadingInkResolver.resolve(
                bucket.drawn(stroke),
                bucket.spaceOf(stroke.id),
                geometry,
                density,
            )
        }
    }

    // ─── Undo/redo ───

    /** A removed stroke with the placement it was stored under, enough to add it back. */
    private class Taken(
        val stroke: StoredStroke,
        val bucket: Long,
        val space: String?,
        val anchorWidth: Double?,
        val identityJson: String?,
        val basisJson: String?,
    )

    private sealed class Edit {
        /** Strokes [strokeIds] were added for [item]; undoing removes them. */
        class Added(val strokeIds: List<String>, val item: ReadingItem) : Edit()

        /**
         * Strokes were removed from the bucket [shownOn] while working on
         * [item]; undoing adds [strokes] back.
         */
        class Removed(
            val shownOn: Long,
            val item: ReadingItem,
            val strokes: List<Taken>,
        ) : Edit()
    }

    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set

    private val undoStack = ArrayDeque<Edit>()
    private val redoStack = ArrayDeque<Edit>()

    /**
     * The open erase group: strokes erased on one bucket during the current
     * drag, pushed as one edit when the drag ends or moves to another bucket.
     */
    private var eraseGroup: Edit.Removed? = null
    private var eraseRefused = false

    private fun pushEdit(edit: Edit) {
        undoStack.addLast(edit)
        // Older edits beyond UNDO_DEPTH are dropped from the bottom. Any new edit clears redo.
        if (undoStack.size > UNDO_DEPTH) undoStack.removeFirst()
        redoStack.clear()
        refreshUndoState()
    }

    private fun refreshUndoState() {
        canUndo = undoStack.isNotEmpty()
        canRedo = redoStack.isNotEmpty()
    }

    fun undo() {
        step(undoStack, redoStack)
    }

    fun redo() {
        step(redoStack, undoStack)
    }

    private fun step(from: ArrayDeque<Edit>, to: ArrayDeque<Edit>) {
        // The edit leaves its stack before the coroutine runs. If the undo or redo produces
        // nothing, such as no shown bucket or no stroke restored, no inverse is pushed and the
        // edit is gone.
        val edit = from.removeLastOrNull() ?: return
        scope.launch {
            when (edit) {
                is Edit.Added -> {
                    // The snapshot has to be taken before removal, because it reads the strokes
                    // from the currently shown buckets.
                    val removed = snapshotOf(edit.strokeIds, edit.item)
                    edit.strokeIds.forEach { ink.removeReadingStroke(it) }
                    if (removed != null) to.addLast(removed)
                }
                is Edit.Removed -> {
                    // Strokes without a written bucket identity need a fresh start context.
                    val start = edit.strokes.takeIf { strokes -> strokes.any { it.identityJson == null } }
                        ?.let { start(edit.item, startsBucket = true) }
                    // Only strokes that the store actually re-adds go into the redo edit, under
                    // their new ids.
                    val restored = edit.strokes.mapNotNull { taken ->
                        val stroke = taken.stroke
                        ink.addReadingStroke(
                            taken.bucket,
                            taken.identityJson ?: start?.identityJson ?: edit.item.inkIdentityJson,
                            taken.space ?: "row",
                            taken.anchorWidth,
                            documentId,
                            ReadingInkResolver.toInkPoints(stroke.points, stroke.times, stroke.pressures),
                            wireColor(stroke.colorArgb),
                            stroke.width.toDouble(),
                            if (taken.identityJson != null) taken.basisJson else start?.basisJson,
                            if (taken.identityJson == null) start?.deviceBasisJson else null,
                        )
                    }
                    if (restored.isNotEmpty()) to.addLast(Edit.Added(restored, edit.item))
                }
            }
            refresh()
            // The undo/redo flags update only after the edit and its refresh have finished.
            refreshUndoState()
        }
    }

    /**
     * The strokes [ids] as an undoable removal, taken from the first shown
     * bucket that holds any of them; null when no shown bucket does.
     */
    private fun snapshotOf(ids: List<String>, item: ReadingItem): Edit.Removed? {
        val idSet = ids.toSet()
        val bucket = buckets.values.find { bucket ->
            bucket.strokes.any { it.id in idSet }
        } ?: return null
        val shownOn = bucket.bucket
        val filteredStrokes = bucket.strokes.filter { it.id in idSet }
        return Edit.Removed(shownOn, item, taken(bucket, filteredStrokes))
    }

    private fun taken(bucket: ReadingBucket, strokes: List<StoredStroke>): List<Taken> =
        strokes.map { stroke ->
            val space = bucket.storedElsewhere[stroke.id]
            // A stroke stored in another bucket than the one it shows on keeps that bucket, space
            // and anchor width, so undo writes it back where it was stored.
            val key = space?.bucket ?: bucket.bucket
            val writable = ink.writtenReadingBucket(key)
            Taken(
                stroke,
                bucket = key,
                space = space?.space ?: bucket.space,
                anchorWidth = space?.anchorWidth ?: bucket.anchorWidth,
                identityJson = writable?.identity,
                basisJson = writable?.basis,
            )
        }

    private suspend fun start(item: ReadingItem, startsBucket: Boolean): ReadingInkStart.Start {
        val paper = paper
        // Building the start context runs on the Default dispatcher, off the caller's.
        return withContext(Dispatchers.Default) {
            ReadingInkStart.of(item, paper, startsBucket)
        }
    }

    // ─── Pen: screen samples become stored geometry at commit ───

    /** One pointer sample: where it landed, when (millis), and with what pressure. */
    class Sample(
        val position: Offset,
        val tMillis: Long,
        /** Contact pressure of the sample. */
        val pressure: Float,
    )

    /**
     * Store one drawn stroke of [item] under [geometry] as reading ink and
     * record it for undo.
     */
    fun commit(item: ReadingItem, geometry: InkGeometry, samples: List<Sample>, density: Float) {
        // Nothing to store without a persistent model or with fewer than two samples.
        if (!available || samples.size < 2) return
        /**
         * The stored buckets are checked here, not the shown ones, so ink that could not be placed
         * still decides the space.
         */
        val bucket = ink.readingBuckets()[item.inkBucket]
        /**
         * A bucket whose space label is unknown takes no new ink.
         */
        if (ReadingInkSpace.isUnknownLabel(bucket?.space)) return
        if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = freeSurface)) return
        val widthPx = penWidthPx(density)
        val colorArgb = penColorArgb
        val startMillis = samples.first().tMillis
        /**
         * Times are seconds since the first sample. For example, samples at 1000, 1016 and 1050 ms
         * become 0, 0.016 and 0.05.
         */
        val times = samples.map { ((it.tMillis - startMillis) / 1000.0).toFloat() }
        val pressures = samples.map { it.pressure }
        scope.launch {
            // A new bucket is started only when none is stored yet for this item.
            val placement = start(item, startsBucket = !ink.readingBuckets().containsKey(item.inkBucket))
            val id = when (geometry) {
                // Text layouts store strokes in text3 space; an older bucket
                // is converted first.
                is InkGeometry.Text -> {
                    // The conversion runs before anchoring, so the new stroke and the existing
                    // strokes end up in the same text3 space.
                    convertToText3IfNeeded(item.inkBucket, geometry, density)
                    val medium = samples.map { it.position }
                    val anchored = ReadingTextRowSpace.anchor(
                        medium,
                        geometry.layout,
                        geometry.em,
                        geometry.basis,
                    ) ?: return@launch
                    ink.addReadingStroke(
                        item.inkBucket,
                        placement.identityJson,
                        "text3",
                        (geometry.width / density).toDouble(),
                        documentId,
                        // Times and pressures get one leading entry to line up
                        // with the anchored points.
                        ReadingInkResolver.toInkPoints(
                            anchored,
                            listOf(0f) + times,
                            listOf(0.5f) + pressures,
                        ),
                        wireColor(colorArgb),
                        ReadingTextRowSpace.storedWidth(widthPx, geometry.em).toDouble(),
                        placement.basisJson,
                        placement.deviceBasisJson,
                    )
                }
                is InkGeometry.Box -> {
                    // An empty box takes no ink.
                    if (geometry.width <= 0f || geometry.height <= 0f) return@launch
                    val rows = samples.map { ReadingInkResolver.rowStored(it.position, geometry) }
                    ink.addReadingStroke(
                        item.inkBucket,
                        placement.identityJson,
                        "row",
                        null,
                        documentId,
                        ReadingInkResolver.toInkPoints(rows, times, pressures),
                        wireColor(colorArgb),
                        (widthPx / density).toDouble(),
                        placement.basisJson,
                        placement.deviceBasisJson,
                        geometry.cardRow(density),
                    )
                }
            }
            // A null id means the store added nothing. In that case no undo entry is made and no
            // usage is counted.
            if (id != null) {
                val edit = Edit.Added(listOf(id), item)
                pushEdit(edit)
                // Counts only; nothing about the stroke itself is reported.
                UsageMeter.inkStroke(UsageMeter.InkSurface.READING)
                ink.tally?.inkStroke()
            }
            refresh()
        }
    }

    private suspend fun convertToText3IfNeeded(
        bucketId: Long,
        geometry: InkGeometry.Text,
        density: Float,
    ) {
        val bucket = ink.readingBuckets()[bucketId] ?: return
        // A bucket already in text3, or one with an unknown label, is left as it is.
        if (bucket.space == "text3" ||
            ReadingInkSpace.isUnknownLabel(bucket.space)
        ) {
            return
        }
        // Strokes that cannot be reanchored are left out of the rewritten bucket.
        val converted = bucket.strokes.mapNotNull {
            ReadingInkResolver.reanchoredToText3(it, bucket.space, geometry, density)
        }
        ink.rewriteReadingBucket(
            bucketId,
            "text3",
            (geometry.width / density).toDouble(),
            converted,
        )
    }

    // ─── Eraser ───

    /**
     * One eraser sample of a drag: remove every stroke of [item]'s shown
     * bucket within [radiusPx] of [point]. Erases on one bucket collect into
     * one undo step until [endErase].
     */
    fun eraseAt(item: ReadingItem, geometry: InkGeometry, point: Offset, radiusPx: Float, density: Float) {
        if (!available) return
        // Erasing only reaches a bucket that is currently shown.
        val bucket = buckets[item.inkBucket] ?: return
        val hitIds = resolved(item.inkBucket, geometry, density)
            .filter { ReadingInkResolver.hits(it, point, radiusPx) }
            .mapTo(mutableSetOf()) { it.id }
        // Strokes already held by the open group stay shown until the background removal
        // publishes, so they are not taken again.
        eraseGroup?.let { open -> hitIds.removeAll(open.strokes.map { it.stroke.id }.toSet()) }
        // After a refusal, hits are ignored for the rest of the drag without asking the gate
        // again.
        if (hitIds.isEmpty() || eraseRefused) return
        // Only the first erase of a drag asks the gate; a refusal stops
        // erasing until the drag ends.
        if (eraseGroup == null && !Paywall.requireFor(GatedAction.ERASER, freeSurface)) {
            eraseRefused = true
            return
        }
        // The strokes are captured with their stored placement before removal, so undo can add
        // them back.
        val hitStrokes = taken(bucket, bucket.strokes.filter { it.id in hitIds })
        // Erases on the same bucket join the open group; another bucket
        // closes it and starts a new one.
        val group = eraseGroup
        eraseGroup = if (group != null && group.shownOn == bucket.bucket) {
            Edit.Removed(group.shownOn, group.item, group.strokes + hitStrokes)
        } else {
            // Closing the previous group pushes it as its own edit, which also clears redo.
            group?.let(::pushEdit)
            Edit.Removed(bucket.bucket, item, hitStrokes)
        }
        scope.launch {
            // Removal happens in the background. The undo group above already holds the strokes.
            hitIds.forEach { ink.removeReadingStroke(it) }
            refresh()
        }
    }

    // This must be called when a drag ends. Until then, the drag's erases are not undoable and a
    // refusal keeps blocking further erases.
    fun endErase() {
        eraseRefused = false
        eraseGroup?.let(::pushEdit)
        eraseGroup = null
    }

    companion object {
        /** Most edits kept for undo; beyond this the oldest one is dropped. */
        const val UNDO_DEPTH = 100
    }
}
