package com.bradania.zotero.reader

import android.content.Context
import android.graphics.RectF
import android.util.Size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.translation.OverlayTextMeasureAndroid
import com.bradania.zotero.translation.TranslationTextFitting
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Controller behind the PDF reader view.
 */
class ReaderController(
    internal val pdfFile: File?,
    private val paper: OpenPaper?,
    private val appContext: Context?,
    private val mirror: Boolean,
    private val scope: CoroutineScope,
    internal val translationRan: Analytics.TranslationRanOnce,
) : NotesFolderSync.Source {
    private var document: OpenPdfDocument? = null
    internal var translationPaintSource by mutableStateOf<ReaderTranslation?>(null)

    private var view: PdfPageView? = null
    private var pageSizes: List<Size>? = null

    /** Reads the current document, page sizes, DOI and free-surface flag on demand. */
    val structure: ReaderStructure =
        ReaderStructure(
            { document },
            { pageSizes },
            { paper?.doi },
            { freeSurface },
        )

    /**
     * Rects for a word landing: the stored range if its text still matches the quote,
     * else the first search hit for one of the quote's needles.
     */
    private suspend fun locateWords(
        doc: OpenPdfDocument,
        pageIndex: Int,
        landing: ThemeReveal.PdfLanding.Words,
    ): List<RectF> =
        // The stored range is trusted only while its text still matches the quote.
        landing.range
            ?.takeIf { range ->
                ThemeReveal.rangeStillSays(
                    runCatching { doc.selectedText(pageIndex, range) }.getOrDefault(""),
                    landing.quote,
                )
            }
            ?.let { range ->
                runCatching { doc.selectionRects(pageIndex, range) }.getOrNull()?.takeIf(List<RectF>::isNotEmpty)
            }
            ?: ThemeReveal
                .needles(landing.quote)
                .firstNotNullOfOrNull { needle ->
                    runCatching { doc.search(pageIndex, needle) }.getOrNull()
                        ?.firstOrNull()?.rects?.takeIf(List<RectF>::isNotEmpty)
                }
            ?: emptyList()

    /**
     * An annotation chosen from the list: reveal it, and open a sticky note's panel
     * like a tap would.
     */
    fun openAnnotationFromList(
        id: String,
        pageIndex: Int,
    ) {
        revealAnnotation(id, pageIndex)
        // Reveal runs first, so the sticky note's panel opens on an annotation already brought
        // into view.
        if (kindOf(id) == "sticky_note") openStickyPanel(id)
    }

    /** Created lazily by [translation]; never in mirror mode or without a context and file. */
    private var translationEngine: ReaderTranslation? = null

    internal val translation: ReaderTranslation?
        get() {
            // The engine is built at most once; mirror, appContext and pdfFile never change, so if
            // they rule it out on first access the engine stays null for good.
            if (translationEngine == null &&
                !mirror &&
                appContext != null &&
                pdfFile != null
            ) {
                translationEngine = ReaderTranslation(this, appContext, scope)
            }
            return translationEngine
        }

    fun showPdfTranslation(on: Boolean) {
        // With no engine, turning translation on or off does nothing and leaves the paint source
        // unchanged.
        val translation = translation ?: return
        translation.showsInPlace = on
        // The engine is kept when turned off; only the paint source is cleared, which stops the
        // overlay being drawn.
        translationPaintSource = if (on) translation else null
        repaintTranslation()
    }

    /** Recomputes the translation patches for the visible pages. */
    fun repaintTranslation() {
        // The refresh runs in a coroutine, so the patches change after this returns, not during
        // it.
        scope.launch { refreshTranslationOverlay() }
    }

    /** Maps the translation overlay's items on the visible pages to view-space patches. */
    internal suspend fun refreshTranslationOverlay() {
        // Without a view there is nothing to paint or clear.
        val view = view ?: return
        val engine = translationPaintSource
        val overlay = engine?.overlay
        val doc = document
        // Any missing piece clears the patches, so a closed overlay or document never leaves stale
        // text painted.
        if (engine == null || overlay == null || doc == null || lastViewport == null) {
            view.setTranslationPatches(emptyList())
            return
        }
        view.setTranslationPatches(
            visiblePages().flatMap { page ->
                val viewport = viewportFor(page) ?: return@flatMap emptyList()
                // The box is built with top at maxY and bottom at minY, so page space has y
                // growing upward; an item whose rect cannot be mapped to the view is dropped.
                overlay.itemsByPage[page].orEmpty().mapNotNull { item ->
                    val rect =
                        doc.pageRectToView(
                            viewport,
                            RectF(
                                item.rect.minX,
                                item.rect.maxY,
                                item.rect.maxX,
                                item.rect.minY,
                            ),
                            ) ?: return@mapNotNull null
                    // Measure the text at the usable box's width, then how far it spreads past the box's height.
                    val usable = TranslationTextFitting.usableBox(item.rect)
                    // Height is measured at the usable width, so the spread reflects wrapping at
                    // the width actually drawn.
                    val measured =
                        OverlayTextMeasureAndroid.height(item.text, item.fontSize, usable.w)
                    val spread = TranslationTextFitting.spreadMultiple(measured, usable.h)
                    PdfPageView.TranslationPatch(
                        rect = rect,
                        text = item.text,
                        scale = viewport.scale,
                        fontSizePts = item.fontSize,
                        spreadMultiple = spread,
                        labelRange = item.labelRange,
                        scripts = item.scripts,
                        cautionRange = item.cautionRange,
                    )
                }
            },
        )
    }

    companion object
}
