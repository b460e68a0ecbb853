package com.bradania.zotero.reading

import java.util.Locale

// The document profile: which style is body text, and what kind of page each page is, worked out
// once for the whole document.

// What a name says about the face's weight. A bold flag or a bold marker in the name wins over
// the italic reading.
internal fun faceWeight(name: String, isBold: Boolean): FaceWeight {
    // Locale.ROOT keeps the markers matching whatever the device locale is; a Turkish default, for
    // one, would lowercase "I" to a dotless i.
    val s = name.lowercase(Locale.ROOT)
    if (isBold || BOLD_FACE_MARKERS.any { it in s }) return FaceWeight.BOLD
    if (FaceClass.ofFontNamed(name) == FaceClass.ITALIC) return FaceWeight.ITALIC
    return FaceWeight.REGULAR
}

// Only things spelt out in the name.
private val BOLD_FACE_MARKERS = listOf(
    "bold", "black", "heavy", "semibd", "demi",
    "cmbx", "sfbx", "sfbi", "rtxb", "rpxb",
)

// Tag every line with the role of the style it was drawn in.
fun applyingStyleRoles(styles: StyleTable, pages: List<List<DocumentStructureEstimator.Line>>) {
    for (page in pages) {
        for (line in page) {
            if (line.fontName.isEmpty()) continue // a line without a font name has no style to read
            line.styleRole = styles.role(line)
        }
    }
}

// Fewer body-style lines than this, and the page is read as figures.
private const val minBodyGlyphs = 3

// What kind of page each non-empty page is, with its body-style line count, caption count,
// reference-entry line count, the frame of its body text and its column count. Body-size lines
// are those within 0.5 of `bodySize`.
internal fun pageProfiles(
    pages: List<List<DocumentStructureEstimator.Line>>,
    styles: StyleTable,
    bodySize: Float,
    columns: List<ColumnReading>,
): List<PageProfile> = pages.mapIndexedNotNull { i, page ->
    val pageIndex = page.firstOrNull()?.pageIndex
        ?: return@mapIndexedNotNull null // a page with nothing on it has nothing to carry
    var glyphs = 0
    var captions = 0
    var markered = 0
    var entryLines = 0
    var frame: Box? = null
    for (line in page) {
        // With no body style, no line counts here, so glyphs stays 0 and frame stays null. Such a
        // page can only come out FIRST, REFERENCES or FIGURES.
        if (styles.body != null && StyleKey.of(line) == styles.body) {
            glyphs++
            val box = Box(line.left, line.bottom, line.right, line.top)
            frame = frame?.union(box) ?: box
        }
        if (CaptionLabel.isCaption(line.text)) captions++
        // Body-size lines of some length; those that open like a reference entry count separately.
        if (line.fontSize <= bodySize + 0.5f && line.text.length >= 10) {
            markered++
            if (
                DocumentStructureEstimator.showsEntryMarker(line.text) ||
                DocumentStructureEstimator.entryLabel(line.text) != null
            ) entryLines++
        }
    }
    val kind = when {
        // The order of the branches matters: page 0 is FIRST whatever it holds, and a page of
        // references is never read as BODY.
        pageIndex == 0 -> PageKind.FIRST
        // Needs at least 3 entry lines making up at least half of the qualifying lines. With 8
        // qualifying lines, 4 entries make REFERENCES; with 12 qualifying lines, 5 entries do not.
        entryLines >= 3 && entryLines >= markered * 0.5f -> PageKind.REFERENCES
        glyphs >= minBodyGlyphs -> PageKind.BODY
        else -> PageKind.FIGURES
    }
    // The column reading is looked up by position in the list, not by pageIndex. A missing
    // reading, or one not showing two columns, gives 1.
    PageProfile(pageIndex, kind, glyphs, captions, entryLines, frame, columns.getOrNull(i)
        ?.takeIf { it.showsTwoColumns }?.let { 2 } ?: 1)
}

// For each kind of page, the median text frame of its pages and the column count most of them
// show.
internal fun pageTemplates(pages: List<PageProfile>): Map<PageKind, PageTemplate> =
    PageKind.entries.mapNotNull { kind ->
        val profiles = pages.filter { it.kind == kind && it.textFrame != null }
        if (profiles.isEmpty()) return@mapNotNull null
        val frames = profiles.mapNotNull { it.textFrame }
        // Takes the upper middle on an even count, so [1, 2, 3, 4] gives 3. The list is never
        // empty here because empty kinds returned above. Each edge is a separate median, so the
        // box need not match any single page's frame.
        fun median(values: List<Float>): Float = with(values.sorted()) { this[size / 2] }
        val box = Box(
            median(frames.map { it.minX }), median(frames.map { it.minY }),
            median(frames.map { it.maxX }), median(frames.map { it.maxY }),
        )
        kind to PageTemplate(
            frame = box,
            columns = if (profiles.count { it.columns == 2 } * 2 >= profiles.size) 2 else 1,
            pages = profiles.size,
        )
    }.toMap()

// The first page's upright lines of at most 160 characters, lowercased.
internal fun markerLines(pages: List<List<DocumentStructureEstimator.Line>>): List<String> =
    pages.firstOrNull().orEmpty()
        .filter { !it.sideways && it.text.length <= 160 }
        .map { it.text.lowercase() }

// The profile's stamp lines followed by every sideways line of the document, lowercased.
internal fun stampLines(pages: List<List<DocumentStructureEstimator.Line>>, facts: ProfileFacts): List<String> =
    facts.stampLines.map { it.lowercase() } +
        pages.flatMap { page -> page.filter { it.sideways }.map { it.text.lowercase() } }

// Whether any stamp line reads as a download stamp.
internal fun showsADownloadStamp(stampLines: List<String>): Boolean =
    stampLines.any { "downloaded from" in it || "downloaded by" in it }
