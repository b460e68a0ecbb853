package com.bradania.zotero.reader

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * Paints find-in-document match boxes on the page: the active match filled more strongly and
 * outlined, the others in a soft tint.
 *
 * Carries two kinds of match: rects straight from a text layer (`boxes`/`current`), and rects
 * OCR'd on the fly (`recognized`/`currentRecognized`). They are drawn the same way; the colour
 * marks only where a box came from. Also paints [landing] marks underneath and [handwriting]
 * boxes on top.
 */
class SearchLayer : PageOverlay {

    /**
     * Text-layer matches; the current one is also in [current] and is drawn again over these.
     */
    private var boxes: List<Rect> = emptyList()
    private var current: List<Rect> = emptyList()
    private var recognized: List<Rect> = emptyList()
    private var currentRecognized: List<Rect> = emptyList()

    /**
     * Alpha is the top byte: 0x3A here against 0x66 for the current match, so the active box reads
     * darker.
     */
    private val searchPaint = Paint().apply { color = 0x3AFF9800 } // soft orange tint
    private val currentSearchPaint = Paint().apply { color = 0x66FF9800 } // translucent orange
    private val currentSearchStrokePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        // Literals with the top bit set are Long in Kotlin and need toInt(); the translucent ones
        // above already fit in Int.
        color = 0xFFE65100.toInt() // solid dark orange outline
    }
    // The OCR-on-the-fly matches, in teal so they read apart from the text-layer ones above.
    private val recognizedSearchPaint = Paint().apply { color = 0x3A00B8C7 }
    private val currentRecognizedSearchPaint = Paint().apply { color = 0x5700B8C7 }
    private val currentRecognizedSearchStrokePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = 0xB800B8C7.toInt()
    }

    /** Replaces the four sets of match boxes at once. */
    fun set(
        boxes: List<Rect>,
        current: List<Rect>,
        recognized: List<Rect>,
        currentRecognized: List<Rect>,
    ) {
        this.boxes = boxes
        this.current = current
        this.recognized = recognized
        this.currentRecognized = currentRecognized
    }

    /** Marks painted beneath all other boxes, in the colour given to [setLanding]. */
    var landing: List<Rect> = emptyList()
    private val landingPaint = Paint()

    fun setLanding(rects: List<Rect>, color: Int) {
        landing = rects
        landingPaint.color = color
    }

    /** Fill of the rounded boxes drawn for [handwriting]. */
    private val handwritingPaint = Paint().apply { color = 0x3800B8C7 }

    /** Teal outline around each [handwriting] box. */
    private val handwritingStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = 0xE600B8C7.toInt()
    }

    /**
     * Reused on every frame because drawRoundRect takes a RectF and the boxes are Rect.
     */
    private val handwritingScratch = RectF()

    var handwriting: List<Rect> = emptyList()

    override val ridesThePage get() = super.ridesThePage

    // Taps get the default overlay handling.
    override fun tap(x: Float, y: Float, settled: Boolean) = super.tap(x, y, settled)

    /**
     * Paint order sets stacking: landing at the bottom, then matches, then handwriting on top.
     * Current matches get a fill, then an outline over it.
     */
    override fun draw(canvas: Canvas) {
        for (r in landing) canvas.drawRect(r, landingPaint)
        for (r in boxes) canvas.drawRect(r, searchPaint)
        for (r in current) {
            canvas.drawRect(r, currentSearchPaint)
            canvas.drawRect(r, currentSearchStrokePaint)
        }
        for (r in recognized) canvas.drawRect(r, recognizedSearchPaint)
        for (r in currentRecognized) {
            canvas.drawRect(r, currentRecognizedSearchPaint)
            canvas.drawRect(r, currentRecognizedSearchStrokePaint)
        }
        for (r in handwriting) {
            handwritingScratch.set(r)
            canvas.drawRoundRect(handwritingScratch, 8f, 8f, handwritingPaint)
            canvas.drawRoundRect(handwritingScratch, 8f, 8f, handwritingStrokePaint)
        }
    }

    /**
     * Resets the four match sets and handwriting, but not [landing].
     */
    override fun clear() {
        set(emptyList(), emptyList(), emptyList(), emptyList())
        handwriting = emptyList()
    }
}
