package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.core.CoreArtifact
import com.bradania.zotero.reading.FaceClass
import com.bradania.zotero.reading.FaceRun
import com.bradania.zotero.reading.InlineScriptRules
import com.bradania.zotero.reading.LineGlyphs

/**
 * One laid-out line of text on a page.
 *
 * [rect] is the box of the line, [text] the line's string and [fontSize] its font size.
 */
data class ReadingLine(
    val rect: RectF,
    val text: String,
    val fontSize: Double,
    val joinsNext: Boolean = false,
    /** Index of this line's first character in the page's character boxes; -1 when unknown. */
    val startCharIndex: Int = -1,
    val fontName: String = "",
    val isBold: Boolean = false,
    val mathFontRatio: Float = 0f,
    val significantSizes: Set<Float> = emptySet(),
    val mathRuns: List<MathRun> = emptyList(),
    val scriptRuns: List<InlineScriptRules.Run> = emptyList(),
    val baseline: Float? = null,
    val pdfInserted: List<Int> = emptyList(),
    val pdfOmitted: List<Int> = emptyList(),
    val labelFace: FaceClass = FaceClass.UNKNOWN,
    val endFace: FaceClass = FaceClass.UNKNOWN,
    val faceRuns: List<FaceRun> = emptyList(),
    val artifact: com.bradania.zotero.core.CoreArtifact.Kind? = null,
    val glyphs: com.bradania.zotero.reading.LineGlyphs? = null,
    val scripts: com.bradania.zotero.reading.InlineScriptRules.LineScripts? = null,
    val turned: Boolean = false,
) {
    /** [fontSize] rounded to the nearest 0.5. */
    val estimatorFontSize: Float get() = Math.round(fontSize * 2.0) / 2f
}
