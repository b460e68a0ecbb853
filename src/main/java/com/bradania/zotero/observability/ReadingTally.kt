package com.bradania.zotero.observability

/**
 * Per-session annotation counts, reported only as bands.
 */
class ReadingTally {
    private var highlights = 0
    private var notes = 0
    private var textAnnotations = 0
    private var imageAnnotations = 0
    private var inkStrokes = 0
    private var deleted = 0

    /**
     * Counts one annotation of the given kind; unknown kinds are ignored.
     */
    @Synchronized
    fun annotationAdded(kind: String) {
        // Pairs of kinds share a counter. Ink is counted by inkStroke, not here.
        when (kind) {
            "underline", "highlight" -> highlights++
            "sticky_note", "note" -> notes++
            "text" -> textAnnotations++
            "image" -> imageAnnotations++
        }
    }

    /** Counts one deletion. */
    @Synchronized
    fun annotationDeleted() {
        // Kind counters never go down, so a deleted highlight still counts in highlights.
        deleted++
    }

    /** Counts one ink stroke. */
    @Synchronized
    fun inkStroke() {
        inkStrokes++
    }

    /** The counts as banded signal parameters. */
    @Synchronized
    fun parameters(): Map<String, String> = mapOf(
        "highlights" to UsageMeter.Band.count(highlights),
        "notes" to UsageMeter.Band.count(notes),
        "text_annotations" to UsageMeter.Band.count(textAnnotations),
        "image_annotations" to UsageMeter.Band.count(imageAnnotations),
        "ink_strokes" to UsageMeter.Band.count(inkStrokes),
        "deleted" to UsageMeter.Band.count(deleted),
    )
}
