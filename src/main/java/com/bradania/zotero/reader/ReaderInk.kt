package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkPoint
import com.bradania.zotero.ink.wireColor
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The PDF reader's freehand-ink session: the doc-keyed ink, the pen/eraser
 * pointer handling, the stroke-action menu, and the overlay projection, built
 * on the [ReaderPageGeometry] contract.
 *
 * - **Projection** ([ReaderPageGeometry]): committed strokes are mapped
 *   through the page-to-view matrix and handed to the [PdfPageView] overlay;
 *   the same view-space points back erase hit-testing and long-press.
 *
 * - **Settings:** the enable toggle and pen width are coordinator-owned and
 *   persisted via [AppPrefs].
 *
 * Geometry reads degrade to "no ink projection" while no layout exists.
 */
internal class ReaderInk(
    private val scope: CoroutineScope,
    private val ink: InkDocModel,
    private val geometry: ReaderPageGeometry,
    private val edits: ReaderUndo,
    /** The live baseline view (null when there is none). */
    private val view: () -> PdfPageView?,
    /** The current document's id, stored with each stroke. */
    private val inkDocumentId: () -> String,
    /** The pen color, live. */
    private val penRgb: () -> Triple<Int, Int, Int>,
    /** Ink hidden in this window? */
    private val hidden: () -> Boolean,
    /** The paid-edit gate. */
    private val requirePaidEdit: () -> Boolean,
    /** Called when ink mode is turned off. */
    private val onDisabled: () -> Unit,
    /** Called when the pen width changed. */
    private val onPenChanged: () -> Unit,
    /** Called right before the stroke menu is raised. */
    private val onMenuOpened: () -> Unit,
    /** Called after a stroke is added. */
    private val onStroke: () -> Unit = {},
) {
    /** Freehand ink tool: whether the pen/eraser overlay is armed on the
     *  baseline view. Persisted via [AppPrefs]. */
    var enabled by mutableStateOf(AppPrefs.inkEnabled)
        private set

    /** Pen width in PDF points. */
    var penWidthPt by mutableFloatStateOf(AppPrefs.penWidthPt)
        private set

    fun toggleEnabled(value: Boolean) {
        // Turning ink ON is a paid edit; turning it off is never gated.
        if (value && !enabled && !requirePaidEdit()) return
        enabled = value
        AppPrefs.updateInkEnabled(value)
        if (!value) onDisabled()
    }

    fun setPenWidth(widthPt: Float) {
        penWidthPt = widthPt
        AppPrefs.updatePenWidthPt(widthPt)
        onPenChanged()
    }

    /** The last sweep's stroke-id -> view-space mapped points, used for hit
     *  testing. */
    private var viewCache: List<Pair<String, FloatArray>> = emptyList()

    /**
     * Re-project every stroke on the visible pages into the baseline view's
     * current transform. A no-op while no layout exists (scale null); hands
     * the view no strokes while ink is hidden.
     */
    fun refreshOverlay() {
        // With no layout, viewCache keeps the previous sweep's points.
        val scale = geometry.scale ?: return
        val strokes = mutableListOf<Pair<String, FloatArray>>()
        // While ink is hidden, nothing is projected, so viewCache is emptied too. Erase and
        // long-press then find no stroke.
        val views = if (hidden()) emptyList() else buildList {
            for (page in geometry.visiblePages()) {
                val matrix = geometry.pageToView(page) ?: continue
                for (stroke in ink.pageStrokes(page)) {
                    val mapped = AnnotationPainter.mappedPoints(stroke.points, matrix)
                    strokes += stroke.id to mapped
                    add(
                        PdfPageView.InkStrokeView(
                            key = stroke.id,
                            viewPoints = mapped,
                            colorArgb = stroke.colorArgb,
                            viewWidthPx = stroke.width * scale,
                        ),
                    )
                }
            }
        }
        viewCache = strokes
        view()?.setInkStrokes(views)
    }

    /**
     * A captured freehand stroke (view-space [PdfPageView.InkSample]s from the
     * PdfPageView overlay). The page is resolved from the stroke's first
     * sample; points map into that page's space, and the stroke commit
     * re-projects the whole overlay.
     */
    fun finishStroke(samples: List<PdfPageView.InkSample>) {
        // Both gates run before any coroutine starts. The persistence check comes first, so a
        // non-persistent document never reaches the paid-edit gate.
        if (!ink.persistent || !requirePaidEdit()) return
        // The page comes from the first sample alone. Points that stray onto another page are
        // still mapped into this page's space. Callers must pass at least one sample, since
        // first() throws on an empty list.
        val pageIndex = geometry.pageAt(samples.first().x, samples.first().y) ?: return
        val viewToPage = geometry.viewToPage(pageIndex) ?: return
        scope.launch {
            // Times are seconds from the first sample. For example, a sample at 1250 ms after one
            // at 1000 ms gives t = 0.25.
            val t0 = samples.first().tMillis
            val points = samples.map { sample ->
                val p = floatArrayOf(sample.x, sample.y)
                // mapPoints rewrites p in place, so p[0] and p[1] hold page coordinates
                // afterwards.
                viewToPage.mapPoints(p)
                val dt = sample.tMillis - t0
                InkPoint(
                    x = p[0].toDouble(), y = p[1].toDouble(),
                    t = dt / 1000.0,
                    pressure = sample.pressure.toDouble().coerceIn(0.0, 1.0),
                )
            }
            val strokeId = ink.addStroke(
                pageIndex, inkDocumentId(), points,
                wireColor(ReaderPalette.argbOf(penRgb())),
                penWidthPt.toDouble(),
            )
            strokeId?.let { edits.record(ReaderUndo.Edit.InkAdded(it)) }
            // Content signal: a persisted stroke is a deliberate commit.
            if (strokeId != null) {
                UsageMeter.inkStroke(UsageMeter.InkSurface.PDF)
                val tally = ink.tally
                // Session signal: a persisted stroke is a deliberate commit.
                tally?.inkStroke()
                onStroke()
            }
            // Runs even when addStroke returned null, so the overlay still matches the model.
            refreshOverlay()
        }
    }

    /** The eraser tap: remove the first cached stroke with a point within
     *  [ERASE_RADIUS] view px of the tap point. The cached points live in
     *  view space, so the constant is a view-space radius. */
    fun eraseAt(viewX: Float, viewY: Float) {
        if (!ink.persistent) return
        val hitId = viewCache.firstOrNull { (_, xy) ->
            var i = 0
            // Points are stored as x,y pairs. A trailing unpaired value is skipped.
            while (i + 1 < xy.size) {
                val dx = xy[i] - viewX
                val dy = xy[i + 1] - viewY
                // Squared distances avoid a square root. The test is strict: 28 px is 784 squared,
                // and a point exactly 28 px away misses.
                if (dx * dx + dy * dy < ERASE_RADIUS * ERASE_RADIUS) return@firstOrNull true
                i += 2
            }
            false
        }?.first ?: return
        // Gated only after a hit, so a tap on empty space never raises the paid-edit gate.
        if (!requirePaidEdit()) return
        scope.launch {
            // Record only a stroke that was actually removed.
            ink.removeStroke(hitId)?.let { edits.record(ReaderUndo.Edit.InkRemoved(it)) }
            refreshOverlay()
        }
    }

    /** The stroke-action sheet's target strokes (null = no sheet). */
    var strokeMenu by mutableStateOf<InkStrokeMenuTarget?>(null)
        private set

    /** Long-press on a drawn stroke: hit-test the page's strokes within
     *  24 px per scale unit ([InkStrokeMenu.strokesNear]); a hit raises the
     *  action sheet. Not while ink is hidden. True iff the press became a
     *  stroke action. */
    fun longPress(viewX: Float, viewY: Float): Boolean {
        if (hidden() || !ink.persistent) return false
        val pageIndex = geometry.pageAt(viewX, viewY) ?: return false
        val scale = geometry.scale ?: return false
        // viewCache spans all visible pages. Filtering to the pressed page's ids keeps the menu to
        // one page.
        val pageIds = ink.pageStrokes(pageIndex).map { it.id }.toSet()
        if (pageIds.isEmpty()) return false
        val near = InkStrokeMenu.strokesNear(
            viewCache.filter { it.first in pageIds }, viewX, viewY,
            padPx = scale * 24f,
        )
        if (near.isEmpty()) return false
        onMenuOpened()
        strokeMenu = InkStrokeMenuTarget(pageIndex, near)
        return true
    }

    fun dismissStrokeMenu() { strokeMenu = null }

    /** Delete everything the open sheet targets, as one undo entry. */
    fun deleteMenuStrokes() {
        val target = strokeMenu ?: return
        // The sheet closes before removal, even when the paid gate then refuses.
        strokeMenu = null
        removeStrokes(target.strokeIds)
    }

    /** Clear all of the targeted page's drawing, as one undo entry. */
    fun clearMenuPage() {
        val target = strokeMenu ?: return
        strokeMenu = null
        // Takes the page's strokes as they are now, not the ids captured when the sheet opened.
        removeStrokes(ink.pageStrokes(target.pageIndex).map { it.id })
    }

    /**
     * The pages that carry ink, sorted. Memoized on the doc revision; a
     * failure while reading yields no pages.
     */
    private var inkPagesCache: Pair<Int, List<Int>>? = null
    val inkedPages: List<Int>
        get() = inkPagesMemo(ink.revision)

    private fun inkPagesMemo(revision: Int): List<Int> {
        // The result, including an empty list after a failure, is reused until the revision
        // changes.
        inkPagesCache?.takeIf { it.first == revision }?.let { return it.second }
        return try {
            ink.inkedPageColors().keys.sorted()
        } catch (_: Throwable) {
            emptyList()
        }.also { inkPagesCache = revision to it }
    }

    /** Clear one page's freehand ink, one undo entry for the group. */
    fun clearPage(pageIndex: Int) =
        removeStrokes(
            ink.pageStrokes(pageIndex).map { it.id },
        )

    private fun removeStrokes(ids: List<String>) {
        if (ids.isEmpty() || !ink.persistent || !requirePaidEdit()) return
        scope.launch {
            val removed = ids.mapNotNull { id ->
                ink.removeStroke(id)?.let { ReaderUndo.Edit.InkRemoved(it) }
            }
            // Ids that were already gone produce no entry. If none were removed, nothing is
            // recorded.
            if (removed.isNotEmpty()) edits.record(ReaderUndo.Edit.Group(removed))
            refreshOverlay()
        }
    }

    private companion object {
        /** Eraser hit radius in view-space px. */
        const val ERASE_RADIUS = 28f
    }
}
